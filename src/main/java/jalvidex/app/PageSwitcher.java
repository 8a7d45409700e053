/*
 * Shows one of six registration-flow screens of the activity, hides the rest, and then records the
 * requested id in the activity's currentScreenId so that other code can tell which screen is up.
 * Each call looks the screens up again with findViewById, so no view references are kept between
 * calls.
 */
package jalvidex.app;

import android.view.View;

public class PageSwitcher {
    private MainActivity activity;

    PageSwitcher(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The work happens in two passes, hiding first and then showing. Every screen other than id is
     * set to GONE if it is visible, and the switch then makes the requested screen VISIBLE. An id
     * that matches none of the six, such as 0, falls to the default branch, so every screen ends
     * up hidden while currentScreenId still takes that id.
     */
    public void showPage(int id) {
        View legalScreen = activity.findViewById(R.id.LegalScreen);
        View mainScreen = activity.findViewById(R.id.mainScreen);
        View regProfScreen = activity.findViewById(R.id.regProfScreen);
        View regEmailScreen = activity.findViewById(R.id.regEmailScreen);
        View registerScreen = activity.findViewById(R.id.registerScreen);
        View loadingScreen = activity.findViewById(R.id.loadingscreen);
        // GONE rather than INVISIBLE lets a hidden screen give up its layout space to the screen
        // being shown.
        if (id != R.id.LegalScreen) {
            if (legalScreen.getVisibility() == View.VISIBLE) {
                legalScreen.setVisibility(View.GONE);
            }
        }
        if (id != R.id.mainScreen) {
            if (mainScreen.getVisibility() == View.VISIBLE) {
                mainScreen.setVisibility(View.GONE);
            }
        }

        if (id != R.id.registerScreen) {
            if (registerScreen.getVisibility() == View.VISIBLE) {
                registerScreen.setVisibility(View.GONE);
            }
        }

        if (id != R.id.regEmailScreen) {
            if (regEmailScreen.getVisibility() == View.VISIBLE) {
                regEmailScreen.setVisibility(View.GONE);
            }
        }

        if (id != R.id.regProfScreen) {
            if (regProfScreen.getVisibility() == View.VISIBLE) {
                regProfScreen.setVisibility(View.GONE);
            }
        }

        if (id != R.id.loadingscreen) {
            if (loadingScreen.getVisibility() == View.VISIBLE) {
                loadingScreen.setVisibility(View.GONE);
            }
        }


        switch (id) {
            case R.id.LegalScreen:
                legalScreen.setVisibility(View.VISIBLE);
                break;
            case R.id.mainScreen:
                mainScreen.setVisibility(View.VISIBLE);
                break;
            case R.id.registerScreen:
                registerScreen.setVisibility(View.VISIBLE);
                break;
            case R.id.regEmailScreen:
                regEmailScreen.setVisibility(View.VISIBLE);
                break;
            case R.id.regProfScreen:
                regProfScreen.setVisibility(View.VISIBLE);
                break;
            case R.id.loadingscreen:
                loadingScreen.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        activity.currentScreenId = id;
    }
}
