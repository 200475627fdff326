package com.pelnenix.bearing.client.util.resource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A bitmap handler resolves loadables from the app's resources and from files on disk, and shows
 * a pending loadable's fallback while its themed image is missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadableResolutionTest {

    /** An image kept in a file (as a downloaded theme image is). */
    static class FileLoadable extends BaseLoadable {
        /**
         * One file backs the loadable's path, URL name and existence.
         */
        final File file;

        FileLoadable(File file) {
            this.file = file;
        }

        @Override public int getId() { return 0; }
        @Override public String getAssetPath() { return file.getPath(); }
        /**
         * The URL is built only from the file's name.
         */
        @Override public String getAssetUrl() { return "https://example.invalid/" + file.getName(); }
        /**
         * Existence is read from disk on each call, so a file never written counts as missing.
         */
        @Override public boolean exists() { return file.exists(); }
        @Override public boolean isBundled() { return false; }
        @Override public boolean isIcon() { return false; }
        @Override public void didStartLoad(boolean success) {}
        @Override public void didFinishLoad(boolean success) {}
        @Override public void didFailLoad(boolean success) {}
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private BitmapHandler handler;

    @Before
    public void setUp() {
        // The handler is built with ic_default as its default image, and the local provider reads
        // from resources and disk.
        handler = new BitmapHandler(new ResLoadable(R.drawable.ic_default));
        handler.addProvider(new LocalLoadableProvider(context, null));
    }

    /**
     * Writes a width by height image of one colour as a lossless PNG in the temporary folder. For
     * example, png("logo.png", 3, 2, Color.RED) gives a 3x2 red file.
     */
    private File png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void resolvesFromResourcesAndFromAFile() throws Exception {
        Drawable fromResources = handler.load(new ResLoadable(R.drawable.default_avatar_round), null);
        Bitmap expected = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_round);
        assertTrue(fromResources instanceof BitmapDrawable);
        // sameAs compares both size and every pixel.
        assertTrue(expected.sameAs(((BitmapDrawable) fromResources).getBitmap()));

        // A theme image downloaded into the app's asset folder, as the event's theme names it.
        File logo = png("logo.png", 3, 2, Color.RED);
        // The file is placed at events/evt-1/logo.png under the app's asset folder.
        File downloaded = new File(FileManager.getAssetAbsolutePath(), "events/evt-1/logo.png");
        downloaded.getParentFile().mkdirs();
        // renameTo returns false when the move fails, so the result is asserted.
        assertTrue(logo.renameTo(downloaded));
        Drawable fromFile = handler.load(new ThemedLoadable(downloaded.getPath(), "https://example.invalid/logo.png"), null);
        Bitmap bitmap = ((BitmapDrawable) fromFile).getBitmap();
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Pixel (1, 1) lies inside the 3x2 image.
        assertEquals(Color.RED, bitmap.getPixel(1, 1));
    }

    @Test
    public void aListImageFromAUrlAloneIsDownloadedIntoTheAssetFolderAndReadFromThere() throws Exception {
        File data = folder.newFolder("data");
        // The path under the served folder matches the URL path files/avatars/ada.png.
        File served = new File(data, "files/avatars/ada.png");
        served.getParentFile().mkdirs();
        assertTrue(png("ada.png", 2, 2, Color.GREEN).renameTo(served));
        BackendStandIn.start(data);
        try {
            // The port is read from the bearing.standin.port system property, with 8085 when it is
            // unset.
            ListLoadable avatar = new ListLoadable("https://localhost:" + Integer.getInteger("bearing.standin.port", 8085)
                    + "/files/avatars/ada.png");
            // Starts the download; the loop below then waits for the image to be loadable.
            new RemoteLoadableProvider(context).load(avatar, null);
            boolean shown = false;
            // Tries up to 200 times, 50 ms apart, for about 10 seconds. Each try idles the main
            // looper and loads the avatar again until a green pixel shows.
            for (int i = 0; i < 200 && !shown; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Drawable drawable = handler.load(avatar, null);
                shown = drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) == Color.GREEN;
            }
            assertTrue(shown);
            // The download left a file at the loadable's local path.
            assertTrue(new File(avatar.getLocalPath()).isFile());
        } finally {
            BackendStandIn.stop();
        }
    }

    @Test
    public void missingThemedImageShowsItsFallbackInAView() throws Exception {
        // This file is never created, so the themed image counts as missing.
        FileLoadable themed = new FileLoadable(new File(folder.getRoot(), "not_downloaded.png"));
        FileLoadable fallback = new FileLoadable(png("bundled.png", 4, 4, Color.BLUE));
        PendingLoadable pending = new PendingLoadable(themed, fallback);

        // Without a view there is nothing to fill later, so nothing is shown.
        assertNull(handler.load(pending, null, null));

        // Given a view, the handler shows the 4x4 blue fallback.
        Drawable shown = handler.load(pending, new ImageView(context), null);
        assertEquals(Color.BLUE, ((BitmapDrawable) shown).getBitmap().getPixel(0, 0));
        // The fallback is marked as such, and shouldReloadImage asks for a reload so the themed
        // image can replace it later.
        assertTrue(fallback.isFallback());
        assertTrue(BitmapHandler.shouldReloadImage(shown, fallback));
    }

    @Test
    public void aMissingImageWithADefaultNoBitmapDecodesShowsNothingInAView() throws Exception {
        // A shape drawable: no bitmap can be decoded from it.
        handler = new BitmapHandler(new ResLoadable(R.drawable.blue));
        handler.addProvider(new LocalLoadableProvider(context, null));

        FileLoadable missing = new FileLoadable(new File(folder.getRoot(), "not_downloaded.png"));
        // With the image missing and no bitmap decodable from the default, nothing is shown even
        // with a view.
        assertNull(handler.load(missing, new ImageView(context), null));
    }

    @Test
    public void aTintableImageIsTintedWithItsThemeColour() throws Exception {
        // The anonymous subclass differs from FileLoadable only in being tintable.
        FileLoadable icon = new FileLoadable(png("icon.png", 2, 2, Color.GRAY)) {
            @Override public boolean isTintable() { return true; }
        };
        // An opaque colour, alpha 0xFF.
        icon.setThemedTintColor(0xFF1565C0);

        Drawable drawable = handler.load(icon, null);
        // Only the presence of a colour filter is checked, not its colour.
        assertTrue(drawable.getColorFilter() != null);
    }
}
