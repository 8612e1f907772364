/*
 * Loads the saved project list and its downloaded images into parallel arrays, one slot per
 * project in list order, and serves the full-size images as pages of a ViewPager.
 * contentFromDataFile must run, and get past allocating the arrays, before the pager asks for
 * getCount, which reads GalImages. Images are decoded only from files that exist inside the app's
 * external files directory. Otherwise that project's bitmap slots hold null while its texts are
 * still filled in.
 */
package org.lorvifen.diyusedtiresprojects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageAdapter extends PagerAdapter {
    Context context;
    /**
     * Parallel arrays indexed by project position in data_local.json; contentFromDataFile replaces
     * all of them together.
     */
    public Bitmap[] GalImages, GalImagesSmall;
    public String[] GalImagesText, GalImagesTextTitle1, GalImagesLongText, GalImagesTextTitle2, GalImagesLongText2, GalImagesTextTitle3, GalImagesLongText3;
    public int projectsCount;

    ImageAdapter(Context context) {
        this.context = context;
    }
    @Override
    public int getCount() {
        return GalImages.length;
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // Padding is in pixels, not density-independent units.
        int padding = 5;
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setBackgroundColor(Color.rgb(0, 0, 0));
        // A null bitmap leaves only the black background visible.
        imageView.setImageBitmap(GalImages[position]);
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    /**
     * The same canonical-path containment check as in Downloader, rejecting folder or file names
     * that climb out of the directory.
     */
    private boolean isInsideFilesDir(File f) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rebuilds every array from data_local.json, the copy Downloader saves after a sync. A missing
     * or malformed file leaves the previous arrays in place, and an error partway through leaves
     * the later slots null.
     */
    public void contentFromDataFile() {
        Downloader downloader = new Downloader(context);

        try {
            String content = downloader.readFile(Downloader.dataFileLocal);
            JSONObject json = new JSONObject(content);
            JSONArray array = json.getJSONArray("projects");

            // projectsCount sizes every array, so an empty project list yields zero pages.
            projectsCount = array.length();

            GalImagesSmall = new Bitmap[projectsCount];
            GalImages = new Bitmap[projectsCount];
            GalImagesText = new String[projectsCount];
            GalImagesTextTitle1 = new String[projectsCount];
            GalImagesLongText = new String[projectsCount];
            GalImagesTextTitle2 = new String[projectsCount];
            GalImagesLongText2 = new String[projectsCount];
            GalImagesTextTitle3 = new String[projectsCount];
            GalImagesLongText3 = new String[projectsCount];

            for (int i = 0; i < array.length(); i++) {
                JSONObject projJson = array.getJSONObject(i);
                String folder = projJson.getString("folder");
                String imageFile = projJson.getString("image");
                String imageSmallFile = projJson.getString("image_small");
                // getString throws if any key is missing, which aborts the rest of the list.
                String text = projJson.getString("image_text");
                String text_title_1 = projJson.getString("image_text_title1");
                String text_long_1 = projJson.getString("image_long_text1");
                String text_title_2 = projJson.getString("image_text_title2");
                String text_long_2 = projJson.getString("image_long_text2");
                String text_title_3 = projJson.getString("image_text_title3");
                String text_long_3 = projJson.getString("image_long_text3");
                Bitmap bitmap = null;
                Bitmap bitmapSmall = null;

                File fileSmall = new File(context.getExternalFilesDir(null), folder + File.separator + imageSmallFile);
                File file = new File(context.getExternalFilesDir(null), folder + File.separator + imageFile);

                // Both images are required; if either is missing or outside the files directory,
                // neither is decoded, and BitmapFactory.decodeFile returns null for a file it
                // cannot decode.
                if (fileSmall.isFile() && file.isFile() && isInsideFilesDir(fileSmall) && isInsideFilesDir(file)) {
                    bitmapSmall = BitmapFactory.decodeFile(context.getExternalFilesDir(null) + File.separator + folder + File.separator + imageSmallFile);
                    bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(null) + File.separator + folder + File.separator + imageFile);
                }

                GalImagesSmall[i] = bitmapSmall;
                GalImages[i] = bitmap;
                GalImagesText[i] = text;
                GalImagesTextTitle1[i] = text_title_1;
                GalImagesLongText[i] = text_long_1;
                GalImagesTextTitle2[i] = text_title_2;
                GalImagesLongText2[i] = text_long_2;
                GalImagesTextTitle3[i] = text_title_3;
                GalImagesLongText3[i] = text_long_3;
            }
        }
        catch (Exception e){}
    }
}
