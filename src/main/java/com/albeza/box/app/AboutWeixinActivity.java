/*
 * When tv_look is tapped, a bundled drawable is inserted into the system image store and the media
 * scanner is asked to index a DCIM path. A full-screen popup is then shown, anchored to the title
 * bar. The isSave flag lives only as long as this activity instance, so repeat taps do not insert
 * the image again. A new instance of the screen saves it once more.
 */
package com.albeza.box.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.app.cjkxfb.R;

import java.io.File;

public class AboutWeixinActivity extends ABBaseActivity implements View.OnClickListener{
	TitleBar titleBar;
	boolean isSave = false;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_aboutweixin;
	}

	@Override
	protected void initWidget() {
	}

	@Override
	protected void eventOnClick() {
		// titleBar is looked up here rather than in initWidget. showPopupWindow uses it as its
		// anchor, so it must be set before any click can arrive.
		titleBar = (TitleBar) getViewById(R.id.titleBar);
		getViewById(R.id.tv_look).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_look:
			if(!isSave){
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), com.albeza.box.res.R.drawable.icon_weixin_gz_bg);
				MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bmp, "albeza_weixin", "");
				// The scanned path is the public DCIM directory joined with the same title that
				// was given to insertImage.
				MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + "albeza_weixin"}, null, null);
				isSave = true;
			}
			showPopupWindow(titleBar);
			break;
		}
	}
	
	private void showPopupWindow(View view) {  
        
        //加载弹出框的布局   
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_weixin_layout, null);  
        
        // Both dimensions are MATCH_PARENT, so the popup covers the screen. The true flag makes it
        // focusable.
        final PopupWindow popupWindow = new PopupWindow(contentView,  
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);  
          
         popupWindow.setTouchable(true);  
         
         popupWindow.setTouchInterceptor(new View.OnTouchListener() {  
           
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                // Any touch, inside or outside the content, dismisses the popup.
                LogUtils.d("onTouch :---------------");  
                     popupWindow.dismiss();
                return false;  
                //这里如果返回true的话，touch事件将被拦截  
                //拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss  
            }  
        });    
           
        
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_weixin_bg));  
          
        popupWindow.showAsDropDown(view);  
          
    }  

}
