/*
 * Lets the user pick one entry from a list passed in by the caller and returns it as the activity
 * result. The "tag" extra chooses the mode: 0 shows ProvinceModel items through ProvinceAdapter,
 * while 1 and 2 show plain strings through CityAdapter. Modes 1 and 2 display the same way and
 * differ only in the result code they send back. The mode read in onCreate is kept in a field so
 * that onItemClick knows how to cast the item and which code to return.
 */
package com.albeza.box.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.albeza.box.adapter.CityAdapter;
import com.albeza.box.adapter.ProvinceAdapter;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ProvinceModel;

import java.util.List;

/**
 * 选择地址
 * */
public class SelectAddActivity extends Activity implements AdapterView.OnItemClickListener {
	TextView title;
	ListView listview;
	int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectadd);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Mode values other than 0, 1 or 2 leave the list with no adapter, and a click then
		// finishes without calling setResult.
		type = b.getInt("tag");
		title = (TextView) findViewById(R.id.title);
		title.setText(b.getString("title"));
		listview = (ListView) findViewById(R.id.listview);
		if (type == 0) {
			ProvinceAdapter adapter = new ProvinceAdapter(this);
			listview.setAdapter(adapter);
			@SuppressWarnings("unchecked")
			List<ProvinceModel> list = (List<ProvinceModel>) b.getSerializable("list");
			adapter.addAll(list);
		} else if (type == 1) {
			CityAdapter adapter = new CityAdapter(this);
			listview.setAdapter(adapter);
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) b.getSerializable("list");
			adapter.addAll(list);
		} else if (type == 2) {
			CityAdapter adapter = new CityAdapter(this);
			listview.setAdapter(adapter);
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) b.getSerializable("list");
			adapter.addAll(list);
		}
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent data = new Intent();
		// Returns the object the adapter holds at the tapped row; it is a ProvinceModel in mode 0
		// and a string in the other modes.
		Object obj = parent.getItemAtPosition(position);
		if (type == 0) {
			ProvinceModel pModel = (ProvinceModel) obj;
			data.putExtra("tag", pModel.getId());
			data.putExtra("text", pModel.getName());
			// Code 100 carries the province id under "tag" and its name under "text", while 101
			// and 102 carry only "text".
			setResult(100, data);
		} else if (type == 1) {
			data.putExtra("text", obj.toString());
			setResult(101, data);
		} else if (type == 2) {
			data.putExtra("text", obj.toString());
			setResult(102, data);
		}
		// Closes the screen right after the result is set, so the caller gets it in
		// onActivityResult.
		finish();
	}


}
