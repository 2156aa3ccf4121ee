package dk.oblarel.venue.widget.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;


import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VenueWebViewHelperTest {
    /**
     * FileProvider keeps the roots it read, per authority, for the process; each Robolectric test
     * has a new files folder, so a test that makes FileProvider Uris first drops the old roots.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void fileChooserGetsAContentUriOfTheFileProvider() throws Exception {
        forgetFileProviderRoots();
        Context context = RuntimeEnvironment.getApplication();

        Uri uri = VenueWebViewHelper.createTempWebviewFile(context);

        assertEquals("content", uri.getScheme());
        assertEquals(context.getPackageName() + ".fileprovider", uri.getAuthority());
        // The camera writes through the Uri; the picture lands in the web view files folder.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(new byte[]{1, 2, 3});
        }
        File file = new File(new File(context.getFilesDir(), "webviewfiles"), uri.getLastPathSegment());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));

        VenueWebViewHelper.cleanWebviewFilesDir(context);
        assertEquals(0, file.getParentFile().list().length);
    }
}
