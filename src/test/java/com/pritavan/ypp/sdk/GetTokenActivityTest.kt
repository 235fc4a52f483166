package com.pritavan.ypp.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetTokenActivityTest {

    @Test
    fun missingPartnerKeyIsRefusedWithP006() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        val intent = Intent(app, GetTokenActivity::class.java).putExtra("showProgressDialog", "false")

        val activity = Robolectric.buildActivity(GetTokenActivity::class.java, intent).create().get()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("P006", shadowOf(activity).resultIntent.getStringExtra("status_code"))
    }
}
