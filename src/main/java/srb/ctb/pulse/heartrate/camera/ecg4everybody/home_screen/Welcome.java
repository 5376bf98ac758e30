/*
 * Welcome screen fragment that shows a cover-flow carousel of the welcome_messages strings and
 * three buttons whose clicks it handles itself. While it is resumed it hides the activity's action
 * bar and toolbar, locks portrait orientation and disables the navigation drawer, and it
 * re-enables the drawer in onPause. Each button click is passed to MainActivity.selectItem: login
 * and register both open the LOGIN screen, and guest opens HOME.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;
import com.gtomato.android.ui.widget.CarouselView;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class Welcome extends Fragment implements View.OnClickListener {
    /**
     * Holds the inflated layout; the button and carousel lookups search it, and onCreateView
     * returns it.
     */
    private View frView = null;
    private Button btnLogin, btnRegister, btnGuest;
    private CarouselView carousel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frView = inflater.inflate(R.layout.fr_welcome, container, false);

        // The toolbar belongs to the host activity's layout, not to this fragment, so it is found
        // through getActivity(); onResume hides it again because a resumed fragment does not
        // always get a new onCreateView.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        btnLogin = (Button) frView.findViewById(R.id.loginBtnWlcm);
        btnRegister = (Button) frView.findViewById(R.id.registerBtnWlcm);
        btnGuest = (Button) frView.findViewById(R.id.guestBtnWlcm);

        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnGuest.setOnClickListener(this);

        carousel = (CarouselView) frView.findViewById(R.id.carousel);
        carousel.setTransformer(new CoverFlowViewTransformer());
        // The adapter gets one carousel item per string in the welcome_messages array resource.
        carousel.setAdapter(new MyDataAdapter(getResources().getStringArray(R.array.welcome_messages)));

        return frView;
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().hide();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        // Pairs with enableDrawer in onPause, so the drawer is locked only while this screen is in
        // the foreground.
        MainActivity.getInstance().disableDrawer();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginBtnWlcm:
            // Register falls through to the same LOGIN screen as login; a click from any other
            // view id does nothing.
            case R.id.registerBtnWlcm:
                MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.LOGIN);
                break;

            case R.id.guestBtnWlcm:
                MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.HOME);
                break;
        }
    }
}
