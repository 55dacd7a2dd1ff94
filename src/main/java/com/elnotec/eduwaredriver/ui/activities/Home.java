/*
 * Builds the bus list in the same order as the trajectory list, so one row position indexes both
 * lists and also serves as the request code for the trip screen. Labels come from
 * language-suffixed string resources picked by the stored number, not from the locale. Each bus
 * click goes through isTripEnded: an ended trip opens the roster, and a running trip stores its
 * id, starts a service and opens its screen. onActivityResult copies the returned status into the
 * same Trajectory object and stops the service once the trip has ended, so later clicks on that
 * bus open the roster.
 */
package com.elnotec.eduwaredriver.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.data.model.Bus;
import com.elnotec.eduwaredriver.data.model.Trajectory;
import com.elnotec.eduwaredriver.services.GoingToSchoolService;
import com.elnotec.eduwaredriver.services.LeavingSchoolService;
import com.elnotec.eduwaredriver.studentleaving.BusAdapter;
import com.elnotec.eduwaredriver.studentleaving.SettingsAdapter;

import java.util.ArrayList;

/**
 * Lists the buses of the trajectories Login passes in "mTrajectoryList". A bus opens its trip
 * screen (morning: GoingToSchool, otherwise LeavingSchool) and starts the matching location
 * service; once that trip has ended it opens the roster instead. The settings menu opens the
 * terms or logs out.
 */
public class Home extends AppCompatActivity implements BusAdapter.OnBusClickListener, SettingsAdapter.OnMenuClickListener {
    //Data structures
    ArrayList<Trajectory> trajectories;
    /**
     * Same size and order as trajectories: buses.get(i) is trajectories.get(i).bus.
     */
    ArrayList<Bus> buses;
    //UI Widgets
    Button settingsButton;
    ListView busesListView, settingsListView;
    //Shared preferences
    SharedPreferences preferences;
    int language = 0; // 0 arabic, 1 english 2 fr

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        preferences = getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE);
        // Unset means 0, the Arabic labels, whereas BaseActivity's default of 1 means English.
        language = preferences.getInt("DRIVER_APP_LANGUAGE_PREFS", 0);

        // The extra must be present: if it is missing, trajectories is null and the size() call
        // below throws.
        trajectories = (ArrayList<Trajectory>) getIntent().getSerializableExtra("mTrajectoryList");
        buses = new ArrayList<>();
        for (int i = 0; i < trajectories.size(); i++) {
            buses.add(trajectories.get(i).bus);
        }

        settingsButton = (Button) findViewById(R.id.settingsButton);
        busesListView = (ListView) findViewById(R.id.busesListView);
        settingsListView = (ListView) findViewById(R.id.settingsListView);

        ArrayList<String> menuItems = new ArrayList<>();
        // Any number other than 1 or 2 uses the Arabic labels; for example, an unset value is read
        // as 0 and lands here.
        switch (language) {
            case 1:
                settingsButton.setText(getString(R.string.settings_en));
                menuItems.add(getString(R.string.terms_and_conditions_en));
                menuItems.add(getString(R.string.logout_en));
                break;
            case 2:
                settingsButton.setText(getString(R.string.settings_fr));
                menuItems.add(getString(R.string.terms_and_conditions_fr));
                menuItems.add(getString(R.string.logout_fr));
                break;
            default:
                settingsButton.setText(getString(R.string.settings_ar));
                menuItems.add(getString(R.string.terms_and_conditions_ar));
                menuItems.add(getString(R.string.logout_ar));
        }

        // This activity is passed to the adapter as its listener, so row clicks come back to
        // onBusClick with the row position.
        busesListView.setAdapter(new BusAdapter(this, R.layout.bus_item, buses, language, this));
        // The menu order matters: onMenuClick treats position 0 as terms and every other position
        // as logout.
        settingsListView.setAdapter(new SettingsAdapter(this, R.layout.settings_menu_item_terms_and_conditions, menuItems, language, this));

        //Shows or hides the settings menu
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every state other than VISIBLE, INVISIBLE included, opens the menu, and VISIBLE
                // closes it.
                settingsListView.setVisibility(settingsListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    private boolean isMorning(Trajectory trajectory) {
        // Matches the type without regard to case; any other type, for example "evening", counts
        // as a leaving trip, and a null type throws.
        return trajectory.type.toLowerCase().equals("morning");
    }

    //A morning trip ends with status 4 (GoingToSchool), an evening one with status 5 (LeavingSchool)
    private boolean isTripEnded(Trajectory trajectory) {
        // Only the exact pairing counts: status 5 on a morning trip, 4 on an evening trip, or 6 on
        // either leaves the trip running.
        return isMorning(trajectory) ? trajectory.status == 4 : trajectory.status == 5;
    }

    @Override
    public void onBusClick(int position) {
        // The position indexes trajectories directly because buses was built in the same order.
        Trajectory trajectory = trajectories.get(position);

        // An ended trip skips the stored id and the service, and it is opened with startActivity,
        // so no result comes back.
        if (isTripEnded(trajectory)) {
            Intent intent = new Intent(this, StudentsList.class);
            intent.putExtra("Trajectory", trajectory);
            startActivity(intent);
            return;
        }

        //Read by both location services and both update-location buttons
        preferences.edit().putString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", trajectory.id).commit();

        Intent intent;
        if (isMorning(trajectory)) {
            intent = new Intent(this, GoingToSchool.class);
            // The service starts before the screen opens and keeps running until an ended status
            // comes back or the driver logs out.
            startService(new Intent(this, GoingToSchoolService.class));
        } else {
            intent = new Intent(this, LeavingSchool.class);
            startService(new Intent(this, LeavingSchoolService.class));
        }
        // The trip screen's changes reach this list only through the result extras that
        // onActivityResult reads.
        intent.putExtra("Trajectory", trajectory);
        //The request code is the trajectory's position
        startActivityForResult(intent, position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen that closes without a result intent leaves the stored status unchanged and its
        // service running.
        if (data == null) {
            return;
        }
        // requestCode is the row position passed in onBusClick; it still matches because the list
        // never changes after onCreate.
        Trajectory trajectory = trajectories.get(requestCode);
        if (isMorning(trajectory)) {
            // A missing "status" extra keeps the current value; for example, 3 stays 3 and
            // GoingToSchoolService keeps running.
            trajectory.status = data.getIntExtra("status", trajectory.status);
            if (isTripEnded(trajectory)) {
                // The service is stopped only once the trip has ended, so the next click on this
                // bus opens StudentsList.
                stopService(new Intent(this, GoingToSchoolService.class));
            }
        } else {
            // The evening screen returns its status under "tripStatus" instead, and a value sent
            // under "status" would be ignored here.
            trajectory.status = data.getIntExtra("tripStatus", trajectory.status);
            if (isTripEnded(trajectory)) {
                stopService(new Intent(this, LeavingSchoolService.class));
            }
        }
    }

    @Override
    public void onMenuClick(int position) {
        // Closes the menu first, so it is not still open if this activity shows again.
        settingsListView.setVisibility(View.GONE);
        if (position == 0) {
            // Position 0 is the terms entry, the first item added in onCreate.
            startActivity(new Intent(this, TermsAndConditions.class));
        } else {
            //Log out
            preferences.edit().putBoolean("EDUWARE_SHARED_PREFS_IS_LOGGED", false).commit();
            // Both services are stopped, since either may have been started by an earlier bus
            // click; stopping a service that is not running has no effect.
            stopService(new Intent(this, GoingToSchoolService.class));
            stopService(new Intent(this, LeavingSchoolService.class));
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from
            // Login cannot return to Home.
            Intent intent = new Intent(this, Login.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
