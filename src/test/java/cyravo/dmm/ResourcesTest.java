/*
 * Robolectric tests that load the app's built resources and check them against the R class. They
 * check that every generated field maps back to its own type and entry, and that strings, arrays,
 * colours, dimensions, drawables, layouts, menus, themes, widget provider XML and manifest entries
 * resolve as expected. All tests share one application context, its Resources and a LayoutInflater
 * themed with AppTheme. layoutViewIds inflates every layout and walks each view tree for ids; the
 * menu test adds menu item ids to that set and then requires every R.id field to appear in it.
 */
package cyravo.dmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Namespace URI passed to getAttributeResourceValue so assertProvider reads the
     * android-prefixed attributes of the widget provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();
    /**
     * Wrapping the context in AppTheme lets theme attribute references inside layouts resolve
     * during inflation.
     */
    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme));

    @Test
    public void everyFieldNamesItsResource() throws Exception {
        // getClasses yields the nested types such as R.string and R.id; their fields are static
        // ints, so getInt(null) reads them without an instance.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                // Dotted entry names become underscores in field names, e.g. entry
                // ActionBar.Solid.DmmTheme is field ActionBar_Solid_DmmTheme, so the dots are
                // replaced before comparing.
                assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void stringsGiveTheirTextAndMultipliersAreNumbers() throws Exception {
        assertEquals(":", res.getString(R.string.time_separator));
        for (Field field : R.string.class.getFields()) {
            if (field.getName().contains("_multiplier")) {
                // No assertion is needed: parseFloat throws NumberFormatException on non-numeric
                // text, which fails the test.
                Float.parseFloat(res.getString(field.getInt(null)));
            }
        }
    }

    @Test
    public void dateFormatsFormatADate() {
        String[] formats = res.getStringArray(R.array.dateFormatValues);
        for (String format : formats) {
            // Locale.US keeps output independent of the device locale; an invalid pattern makes
            // the SimpleDateFormat constructor throw, and a valid one must still print something
            // for the epoch date.
            assertFalse(format, new SimpleDateFormat(format, Locale.US).format(new Date(0)).isEmpty());
        }
        // The default setting must be one of the offered choices.
        assertTrue(Arrays.asList(formats).contains(res.getString(R.string.default_date_format)));
    }

    @Test
    public void colourStateListsChooseByState() {
        assertEquals(0xFFFFFFFF, res.getColor(R.color.white, null));
        int blue = res.getColor(R.color.blue, null);
        int normal = res.getColor(R.color.date_picker_text_normal, null);
        ColorStateList done = res.getColorStateList(R.color.done_text_color, null);
        assertEquals(res.getColor(R.color.done_text_color_disabled, null),
                done.getColorForState(new int[] {-android.R.attr.state_enabled}, 0));
        assertEquals(res.getColor(R.color.done_text_color_normal, null),
                done.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
        ColorStateList day = res.getColorStateList(R.color.date_picker_selector, null);
        assertEquals(blue, day.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        // The default colour is what the list gives when neither pressed nor selected applies.
        assertEquals(normal, day.getDefaultColor());
        ColorStateList year = res.getColorStateList(R.color.date_picker_year_selector, null);
        assertEquals(blue, year.getColorForState(new int[] {android.R.attr.state_selected}, 0));
        assertEquals(normal, year.getDefaultColor());
    }

    @Test
    public void dimensionsConvertToPixels() {
        // applyDimension scales by the display density, e.g. 16dp at density 2.0 is 32px; the 0.01
        // delta absorbs float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, res.getDisplayMetrics()),
                res.getDimension(R.dimen.activity_horizontal_margin), 0.01f);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, res.getDisplayMetrics()),
                res.getDimension(R.dimen.time_label_size), 0.01f);
    }

    @Test
    public void everyDrawableLoads() throws Exception {
        for (Field field : R.drawable.class.getFields()) {
            assertNotNull(field.getName(), context.getDrawable(field.getInt(null)));
        }
    }

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        // Inflating every layout first makes any layout that fails under the theme fail this test
        // too.
        layoutViewIds();
        View date = inflater.inflate(R.layout.date_picker_dialog, null);
        for (int id : new int[] {R.id.date_picker_header, R.id.date_picker_year, R.id.animator, R.id.done}) {
            assertNotNull(date.findViewById(id));
        }
        View time = inflater.inflate(R.layout.time_picker_dialog, null);
        assertNotNull(time.findViewById(R.id.hours));
        assertNotNull(time.findViewById(R.id.ampm_label));
    }

    @Test
    public void menusHoldTheirActionsAndEveryIdIsFound() throws Exception {
        Set<Integer> ids = layoutViewIds();
        for (Field field : R.menu.class.getFields()) {
            // PopupMenu only supplies a concrete Menu to inflate into; the anchor View is
            // otherwise unused.
            Menu menu = new PopupMenu(context, new View(context)).getMenu();
            new MenuInflater(context).inflate(field.getInt(null), menu);
            assertTrue(field.getName(), menu.size() > 0);
            for (int i = 0; i < menu.size(); i++) {
                int id = menu.getItem(i).getItemId();
                // Each item id's entry name must also name a string, e.g. id foo needs string foo;
                // getField throws NoSuchFieldException otherwise.
                int title = R.string.class.getField(res.getResourceEntryName(id)).getInt(null);
                assertEquals(res.getString(title), menu.getItem(i).getTitle().toString());
                ids.add(id);
            }
        }
        // Every declared id must be used by some layout view or menu item.
        for (Field field : R.id.class.getFields()) {
            assertTrue(field.getName(), ids.contains(field.getInt(null)));
        }
    }

    @Test
    public void activityThemeResolvesTheActionBarStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TypedValue value = new TypedValue();
        // Passing false stops reference resolution, so value.data holds the style's resource id
        // rather than its contents.
        assertTrue(activity.getTheme().resolveAttribute(android.R.attr.actionBarStyle, value, false));
        assertEquals(R.style.ActionBar_Solid_DmmTheme, value.data);
    }

    @Test
    public void widgetProvidersNameTheirLayoutAndPreview() throws Exception {
        assertProvider(R.xml.list_widget_provider, R.layout.widget_list, R.drawable.list_widget_preview);
        assertProvider(R.xml.single_widget_provider, R.layout.widget_single_1x1, R.drawable.single_widget_preview);
    }

    @Test
    public void applicationTakesLabelIconAndTheme() {
        ApplicationInfo info = context.getApplicationInfo();
        assertEquals(res.getString(R.string.app_name), info.loadLabel(context.getPackageManager()).toString());
        // icon and theme hold the resource ids declared for the application.
        assertEquals(R.drawable.ic_launcher, info.icon);
        assertEquals(R.style.AppTheme, info.theme);
    }

    private void assertProvider(int xml, int layout, int preview) throws Exception {
        XmlResourceParser parser = res.getXml(xml);
        // Skips the document start and any other events until the root element is reached.
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals("appwidget-provider", parser.getName());
        // Default 0 is returned when the attribute is absent, which can never equal a real
        // resource id.
        assertEquals(layout, parser.getAttributeResourceValue(ANDROID, "initialLayout", 0));
        assertEquals(preview, parser.getAttributeResourceValue(ANDROID, "previewImage", 0));
    }

    private Set<Integer> layoutViewIds() throws Exception {
        Set<Integer> ids = new HashSet<>();
        for (Field field : R.layout.class.getFields()) {
            // A null parent inflates each layout as a standalone tree.
            collect(inflater.inflate(field.getInt(null), null), ids);
        }
        return ids;
    }

    private static void collect(View view, Set<Integer> ids) {
        // Views without an id add View.NO_ID, which no R.id field equals, so it never makes a
        // missing id pass.
        ids.add(view.getId());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), ids);
            }
        }
    }
}
