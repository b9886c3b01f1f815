// Stand-in for AppIntro (com.github.paolorotolo:appintro), served only on the support library:
// one slide at a time on androidx.fragment, with a position indicator and Skip, Next and Done.
package com.github.paolorotolo.appintro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides advance only through Next and Done, forward one at a time, whereas the library shows them
 * in a ViewPager the user can swipe both ways.
 */
public class AppIntro extends FragmentActivity {

    private static final int PERMISSIONS_REQUEST = 1;

    private final List<Fragment> slides = new ArrayList<>();
    // Permissions by slide number, counted from 1.
    private final SparseArray<String[]> permissions = new SparseArray<>();
    private int current;
    private int containerId;
    /**
     * Both indicator colours stay 0, which is fully transparent, until setIndicatorColor is
     * called, so the dots are invisible by default; the library's indicator has default dot
     * colours.
     */
    private int selectedIndicatorColor;
    private int unselectedIndicatorColor;
    private LinearLayout indicator;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);

        skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> leaveSlide());
        doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(v -> leaveSlide());
        indicator = new LinearLayout(this);

        LinearLayout bar = new LinearLayout(this);
        bar.addView(skipButton);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton);
        bar.addView(doneButton);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
        }
        update();
    }

    /**
     * Ties the permissions to a slide: leaving that slide requests those not yet granted.
     */
    public void askForPermissions(String[] permissions, int slideNumber) {
        this.permissions.put(slideNumber, permissions);
    }

    public void setIndicatorColor(int selectedIndicatorColor, int unselectedIndicatorColor) {
        this.selectedIndicatorColor = selectedIndicatorColor;
        this.unselectedIndicatorColor = unselectedIndicatorColor;
        update();
    }

    public void setColorSkipButton(int color) {
        skipButton.setTextColor(color);
    }

    /**
     * Colours the text of a plain Next button, where the library tints an arrow image button.
     */
    public void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            moveOn();
        }
    }

    private void leaveSlide() {
        String[] needed = permissions.get(current + 1);
        if (needed != null) {
            for (String permission : needed) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(needed, PERMISSIONS_REQUEST);
                    return;
                }
            }
        }
        moveOn();
    }

    /**
     * Done on the last slide; otherwise shows the next slide and reports the change.
     */
    private void moveOn() {
        Fragment old = slides.get(current);
        if (current == slides.size() - 1) {
            onDonePressed(old);
            return;
        }
        current++;
        getSupportFragmentManager().beginTransaction().replace(containerId, slides.get(current)).commitNow();
        update();
        onSlideChanged(old, slides.get(current));
    }

    /**
     * Redraws the indicator dots and shows Next on all but the last slide, Done on the last.
     */
    private void update() {
        indicator.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25CF");
            dot.setTextColor(i == current ? selectedIndicatorColor : unselectedIndicatorColor);
            indicator.addView(dot);
        }
        boolean last = current == slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }
}
