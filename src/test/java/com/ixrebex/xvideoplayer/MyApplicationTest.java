/*
 * Checks under Robolectric that the manifest's application is built as MyApplication and can reach
 * the project's resources: its package name, a non-empty app name, and a list-row layout inflated
 * with the app theme.
 */
package com.ixrebex.xvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.cdfsw.crdgd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void applicationStartsFromManifestWithProjectResources() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The application id is com.cdfsw.crdgd, not the Java package of these classes, which is
        // why resources come from com.cdfsw.crdgd.R.
        assertEquals("com.cdfsw.crdgd", app.getPackageName());
        assertTrue(app.getString(R.string.app_name).length() > 0);
        View row = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.item_main_video_file_list_item_layout, null);
        assertNotNull(row.findViewById(R.id.imageView));
    }
}
