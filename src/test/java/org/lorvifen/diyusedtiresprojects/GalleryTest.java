/*
 * Checks that MainActivity builds its gallery from the local data file, that ImageAdapter fills
 * its per-project arrays from it, and that Downloader's readFile and copyFile behave as expected.
 * Each test stages files in the app's external files dir, either copied from the content-server
 * folder under stubs or written inline, before it opens the activity or an adapter. setUp
 * initialises WorkManager first, because MainActivity.onCreate enqueues DataSync and would fail on
 * an uninitialised WorkManager.
 */
package org.lorvifen.diyusedtiresprojects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery from the local data file, and the file helpers. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Laid out like the content server and resolved against the working directory, so tests must
     * run from the project root.
     */
    private static final File SERVER = new File("stubs/content-server/diytires");
    private Context context;
    private File files;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same directory the app reads the data file and project folders from, so files staged
        // here are what the code under test sees.
        files = context.getExternalFilesDir(null);
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private void copy(String from, String to) throws IOException {
        File target = new File(files, to);
        // Needed for project paths such as tire_planter/image.png, whose folder does not exist
        // yet.
        target.getParentFile().mkdirs();
        Downloader.copyFile(new File(SERVER, from), target);
    }

    private void write(String name, String content) throws IOException {
        Files.write(new File(files, name).toPath(), content.getBytes());
    }

    /**
     * Builds one project object with the nine keys every test project shares; extraKeys goes
     * before the closing brace, so passing "" leaves out image_long_text3.
     */
    private static String project(String folder, String extraKeys) {
        return "{folder: '" + folder + "', image: 'image.png', image_small: 'image_small.png', image_text: '"
                + folder + "', image_text_title1: 't1', image_long_text1: 'l1', image_text_title2: 't2',"
                + " image_long_text2: 'l2', image_text_title3: 't3'" + extraKeys + "}";
    }

    @Test
    public void galleryOpensWithOnePagePerLocalProject() throws IOException {
        copy("data.json", Downloader.dataFileLocal);
        // Only tire_planter's images are staged, yet three pages are expected, so the page count
        // follows the entries in the data file and not the images on disk.
        for (String image : new String[] {"image.png", "image_small.png"}) {
            copy("tire_planter/" + image, "tire_planter/" + image);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, MainActivity.getInstance());
        assertTrue(activity.appDataInitialized);
        ImageAdapter gallery = (ImageAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        assertEquals(3, gallery.getCount());
        assertNotNull(gallery.GalImages[0]);
    }

    @Test
    public void firstStartOpensEmpty() {
        // No data file is staged, so GalImages stays null and onCreate skips setAdapter.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.appDataInitialized);
        assertNull(((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter());
    }

    @Test
    public void bitmapsNeedBothImageFiles() throws IOException {
        write(Downloader.dataFileLocal, "{projects: [" + project("tire_planter", ", image_long_text3: 'l3'")
                + ", " + project("tire_swing", ", image_long_text3: 'l3'") + "]}");
        copy("tire_planter/image.png", "tire_planter/image.png");
        copy("tire_planter/image_small.png", "tire_planter/image_small.png");
        // tire_swing gets image.png but not image_small.png.
        copy("tire_swing/image.png", "tire_swing/image.png");
        ImageAdapter gallery = new ImageAdapter(context);
        gallery.contentFromDataFile();

        assertNotNull(gallery.GalImages[0]);
        assertNotNull(gallery.GalImagesSmall[0]);
        // A project that has only one of its two image files loads neither bitmap, but its text is
        // still read.
        assertNull(gallery.GalImages[1]);
        assertNull(gallery.GalImagesSmall[1]);
        assertEquals("tire_swing", gallery.GalImagesText[1]);
    }

    @Test
    public void missingKeyLeavesThatProjectAndLaterOnesEmpty() throws IOException {
        // Only project b lacks image_long_text3; c is complete.
        write(Downloader.dataFileLocal, "{projects: [" + project("a", ", image_long_text3: 'l3'") + ", "
                + project("b", "") + ", " + project("c", ", image_long_text3: 'l3'") + "]}");
        ImageAdapter gallery = new ImageAdapter(context);
        gallery.contentFromDataFile();

        // The arrays are sized from the projects list, so the count is 3 even though filling stops
        // at b, leaving b and c null.
        assertEquals(3, gallery.projectsCount);
        assertArrayEquals(new String[] {"a", null, null}, gallery.GalImagesText);
        assertArrayEquals(new String[] {"l3", null, null}, gallery.GalImagesLongText3);
        assertEquals("t1", gallery.GalImagesTextTitle1[0]);
    }

    @Test
    public void readFileEndsEveryLineWithTheSeparator() throws IOException {
        // The last line has no trailing newline, yet the expected result adds the separator after
        // it too.
        write("lines.txt", "a\nb");
        String ls = System.lineSeparator();

        assertEquals("a" + ls + "b" + ls, new Downloader(context).readFile("lines.txt"));
    }

    @Test(expected = FileNotFoundException.class)
    public void readFileThrowsForAMissingFile() throws IOException {
        // A missing file raises FileNotFoundException rather than giving an empty string.
        new Downloader(context).readFile("missing.txt");
    }

    @Test
    public void copyFileOverwritesALongerTarget() throws IOException {
        write("src.txt", "new");
        // The target is longer than the source, so an exact "new" shows that the old tail is
        // truncated and not left behind.
        write("dst.txt", "old and longer");
        Downloader.copyFile(new File(files, "src.txt"), new File(files, "dst.txt"));

        assertEquals("new", new String(Files.readAllBytes(new File(files, "dst.txt").toPath())));
    }
}
