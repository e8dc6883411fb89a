/*
 * Prints a text dump of one activity's toolbar, list rows and player controls, then renders its
 * window into a PNG. start() resolves the class, launches and settles it through AppHost, and
 * walks the decor view with find, text, visibility and image to build the report. If the window
 * has no size yet, it is measured and laid out at display size before drawing into an ARGB bitmap.
 * The helpers report missing views as "(absent)" or "absent" instead of failing, so the dump works
 * for any activity in the package.
 */
package com.brameto.laguiklimoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the activity named by the system property "activity"
 * (a simple class name in this package, Audio595165 by default) as Android would, through
 * AppHost so that its services connect, prints what its screen shows and saves a PNG of the
 * window to target/&lt;Activity&gt;.png. Excluded from the normal test run; run it with
 * {@code mvn -B -q test -Dtest=Start [-Dactivity=Audioplayer_1594141604_4399e4f542]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "Audio595165");
        // A blank value, or a property placeholder left unexpanded as "${...}", falls back to
        // Audio595165.
        if (name.trim().isEmpty() || name.startsWith("${")) name = "Audio595165";
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.brameto.laguiklimoffline." + name);
        AppHost host = new AppHost();
        Activity activity = host.launch(cls, null).get();
        host.settle();
        View decor = activity.getWindow().getDecorView();

        StringBuilder out = new StringBuilder("== " + name + " ==\n");
        Toolbar toolbar = find(decor, Toolbar.class);
        // Without a Toolbar in the tree, the activity's own title is printed instead.
        out.append("toolbar title: ").append(toolbar != null ? toolbar.getTitle() : "(no toolbar) " + activity.getTitle()).append('\n');
        RecyclerView list = find(decor, RecyclerView.class);
        if (list == null) {
            out.append("list: (none)\n");
        } else {
            // A list with no adapter counts 0 items. Only attached children are listed, so the
            // item count can exceed the rows shown.
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            out.append("list: ").append(count).append(" items, ").append(list.getChildCount()).append(" rows shown\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                out.append("  row ").append(i).append(": ")
                    .append(text(row, R.id.row_title)).append(" | ")
                    .append(text(row, R.id.row_description)).append(" | status ")
                    .append(text(row, R.id.row_status))
                    .append(row.isActivated() || row.isSelected() ? " [marked]" : "").append('\n');
            }
        }
        out.append("controls:\n");
        out.append("  track_title: ").append(text(decor, R.id.track_title)).append('\n');
        out.append("  time: ").append(text(decor, R.id.time_current)).append(" / ").append(text(decor, R.id.time_total)).append('\n');
        SeekBar seek = decor.findViewById(R.id.seekbar);
        // Prints "absent" when there is no seekbar, otherwise its state, progress/max and
        // visibility.
        out.append("  seekbar: ").append(seek == null ? "absent" : (seek.isEnabled() ? "enabled" : "disabled")
            + " progress " + seek.getProgress() + "/" + seek.getMax() + " " + visibility(seek)).append('\n');
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // Resource entry names label each control, for example "play" or "indicator_repeat".
            out.append("  ").append(activity.getResources().getResourceEntryName(id)).append(": ").append(image(decor.findViewById(id))).append('\n');
        }
        System.out.print(out);

        // A zero size means no layout pass has run. At w360dp-h640dp-xhdpi the exact measure is
        // 720 x 1280 px.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Writes to the buildDir property, or to target by default, creating the folder when
        // needed.
        File png = new File(System.getProperty("buildDir", "target"), name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("window " + decor.getWidth() + "x" + decor.getHeight() + " saved to " + png.getAbsolutePath());
    }

    /** The first view of that class in the tree, depth first. */
    static <T extends View> T find(View v, Class<T> cls) {
        // The root itself is tested first, so find(decor, cls) can return decor.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View root, int id) {
        View v = root.findViewById(id);
        if (!(v instanceof TextView)) return "(absent)";
        // Quotes the text and appends the visibility only when the view is not visible, for
        // example "\"Evening Bell\" gone".
        return "\"" + ((TextView) v).getText() + "\"" + (v.getVisibility() == View.VISIBLE ? "" : " " + visibility(v));
    }

    static String visibility(View v) {
        // Any state other than VISIBLE or GONE is reported as invisible.
        return v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
    }

    /** Visibility, enabled state, the drawable's resource name and the tint of an image button. */
    static String image(ImageView v) {
        if (v == null) return "absent";
        Drawable d = v.getDrawable();
        // res is 0 for a drawable that was not inflated from a resource, and then the drawable's
        // class name is printed instead.
        int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        String icon = d == null ? "none" : res != 0 ? v.getResources().getResourceEntryName(res) : d.getClass().getSimpleName();
        // A tint is printed only for a PorterDuff colour filter, as eight hex digits of ARGB.
        String tint = v.getColorFilter() instanceof PorterDuffColorFilter
            ? String.format(" tint #%08X", ((PorterDuffColorFilter) v.getColorFilter()).getColor()) : "";
        return visibility(v) + (v.isEnabled() ? ", enabled" : ", disabled") + ", icon " + icon + tint
            + (v.getContentDescription() != null ? ", \"" + v.getContentDescription() + "\"" : "");
    }
}
