/*
 * Shows an onboarding slide sequence and records completion in default shared preferences under
 * "was_introduced". On a first run, onCreate adds a welcome slide and two image slides from
 * SlideFactory. It also adds explanatory slides, plus a calendar permission request, when calendar
 * read access or the battery-optimization exemption is missing. Later runs show only the two image
 * slides, with a skip button. Pressing done sets the flag and finishes, and wasIntroduced later
 * reads that flag.
 */
package shu.gear.calwatchanalog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import app.analytics.Logger;

public class IntroActivity extends AppIntro implements SlideFactory.Listener {

    private SharedPreferences preferences;

    /**
     * Returns true so it can serve directly as a preference click result, as
     * SettingsActivity.openIntroFromSettings uses it.
     */
    public static boolean startIntro(Activity activity) {
        activity.startActivity(new Intent(activity, IntroActivity.class));
        return true;
    }

    /**
     * Request code 4202 is the one SettingsActivity.onActivityResult matches to start loading its
     * calendar preferences once this activity closes; no result is set here, so only the code
     * matters.
     */
    public static boolean startIntroForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, IntroActivity.class), 4202);
        return true;
    }

    public static boolean wasIntroduced(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("was_introduced", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("IntroActivity.onCreate(...)");

        SliderPage slidePage = new SliderPage();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here; it decides both which slides are added and whether skipping is offered.
        boolean was_introduced = preferences.getBoolean("was_introduced", false);

        if (!was_introduced) {
            slidePage.setTitleColor(Color.BLACK);
            slidePage.setDescColor(Color.BLACK);
            slidePage.setBgColor(Color.WHITE);
            slidePage.setTitle(getString(R.string.intro_title));
            slidePage.setDescription(getString(R.string.intro_desc));
            slidePage.setImageDrawable(R.drawable.ic_launcher);

            addSlide(AppIntroFragment.newInstance(slidePage));
        }

        addSlide(SlideFactory.createSlide(R.drawable.intro1));
        addSlide(SlideFactory.createSlide(R.drawable.intro2));

        // One SliderPage is reused: the calendar and battery slides keep the black and white
        // colors set in the first branch, which runs under the same condition, and only title,
        // description and image are overwritten.
        if (!was_introduced) {
            if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                slidePage.setTitle(getString(R.string.calendar_access));
                slidePage.setDescription(getString(R.string.calendar_access_desc));
                slidePage.setImageDrawable(R.drawable.cal256);

                addSlide(AppIntroFragment.newInstance(slidePage));

                askForPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 4);
            }

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                slidePage.setTitle(getString(R.string.background));
                slidePage.setDescription(getString(R.string.background_desc));
                slidePage.setImageDrawable(R.drawable.set256);

                addSlide(AppIntroFragment.newInstance(slidePage));
            }
        }

        setIndicatorColor(Color.BLACK, Color.GRAY);
        setColorSkipButton(Color.BLACK);
        setNextArrowColor(Color.BLACK);
        setColorDoneText(Color.BLACK);
        // Skip is offered only on repeat viewings; since onSkipPressed does not set the flag, a
        // first-run user can only finish through done.
        showSkipButton(was_introduced);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Logger.log("IntroActivity.onDonePressed(...)");

        // The only place the flag becomes true; apply writes it asynchronously.
        preferences.edit().putBoolean("was_introduced", true).apply();

        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        Logger.log("IntroActivity.onSkipPressed(...)");

        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        Logger.log("IntroActivity.onSlideChanged(...)");
    }
}
