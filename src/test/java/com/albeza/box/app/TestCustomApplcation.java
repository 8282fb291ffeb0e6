/*
 * Sets the static instance field of each listed class to null by reflection, then runs the normal
 * start-up. The application then builds these objects itself instead of reusing ones from an
 * earlier test.
 */
package com.albeza.box.app;

import com.albeza.box.alipay.CJS2_Itron_PayManger;
import com.albeza.box.alipay.CJS3_Newland_PayManger;
import com.albeza.box.alipay.CJS3_PayManger;
import com.albeza.box.alipay.CJS3_SaiFu_PayManger;
import com.albeza.box.alipay.CJS3_TY_PayManger;
import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.box.bean.NoteBean;
import com.albeza.box.util.UserData;

import java.lang.reflect.Field;

/**
 * Robolectric 为每个测试新建应用时用它（Test + 应用类名）：先清掉上个测试留下的单例，
 * 让它们在这个测试的应用里重新建立，再照常启动应用。
 */
public class TestCustomApplcation extends CustomApplcation {

	@Override
	public void onCreate() {
		Class<?>[] singletons = { PayMangerUtil.class, UserData.class, NoteBean.class, CJS3_SaiFu_PayManger.class,
				CJS3_TY_PayManger.class, CJS3_Newland_PayManger.class, CJS3_PayManger.class, CJS2_Itron_PayManger.class };
		try {
			for (Class<?> type : singletons) {
				// Each listed class must declare a field named instance. A missing field throws
				// NoSuchFieldException, which is rethrown below, so the test fails at start-up.
				Field field = type.getDeclaredField("instance");
				field.setAccessible(true);
				// A null receiver works only for a static field.
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
