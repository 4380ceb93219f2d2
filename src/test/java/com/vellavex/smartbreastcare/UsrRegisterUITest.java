/*
 * Drives the registration activity in Robolectric through its checks in order. The get-code
 * control rejects an empty phone number and a ten-digit one. An eleven-digit number is accepted,
 * after which the control loses its click listener and a countdown shows. A wrong verification
 * code flags an error and keeps the activity open. The accepted code saves the phone number, opens
 * the device scan screen and finishes.
 */
package com.vellavex.smartbreastcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsrRegisterUITest {

	@Test
	public void phoneNumberAndCodeAreCheckedAndTheAcceptedCodeRegisters() throws Exception {
		UsrRegisterUI register = Robolectric.buildActivity(UsrRegisterUI.class).setup().get();
		EditText phone = (EditText) register.findViewById(R.id.usr_phonenum);
		EditText code = (EditText) register.findViewById(R.id.usr_verify_code);
		TextView getCode = (TextView) register.findViewById(R.id.get_verify_code);
		TextView timer = (TextView) register.findViewById(R.id.wait_timer);

		getCode.performClick();
		assertNotNull(phone.getError());
		// Clear the previous error so the next assertion can only pass if this click sets a new
		// one.
		phone.setError(null);
		phone.setText("1380013800");
		getCode.performClick();
		assertNotNull(phone.getError());

		phone.setError(null);
		phone.setText("13800138000");
		getCode.performClick();
		assertNull(phone.getError());
		// Once a number is accepted, the listener is removed, so further clicks cannot request
		// another code.
		assertFalse(getCode.hasOnClickListeners());
		MainTaskUITest.letThreadsRun(1500);
		// Either 60 or 59 is accepted because one tick may have passed during the wait.
		assertTrue(timer.getText().toString().matches("60|59"));

		code.setText("654321");
		MainTaskUITest.letThreadsRun(1500);
		register.findViewById(R.id.btn_commit).performClick();
		assertNotNull(code.getError());
		// A rejected code leaves the user on this screen rather than moving on.
		assertFalse(register.isFinishing());

		code.setText("123456");
		MainTaskUITest.letThreadsRun(1500);
		register.findViewById(R.id.btn_commit).performClick();
		// The key "usr phone" is read with an empty default, so this fails if the number was never
		// stored.
		assertEquals("13800138000", CacheUtils.getValue(register, "usr phone", ""));
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(DeviceScanUI.class.getName(), next.getComponent().getClassName());
		assertTrue(register.isFinishing());
	}
}
