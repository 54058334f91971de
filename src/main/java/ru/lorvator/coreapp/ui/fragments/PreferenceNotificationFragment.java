/*
 * Lets a logged-in user turn server notifications on or off and pick which ones to get. A master
 * switch starts from the saved SHOW_NOTIFIC preference and the login state. While it is on, the
 * notification list is loaded from the server and shown in a list, one switch row per
 * notification. Row switches and sub-option dialogs edit the selected fields of the loaded
 * Notification objects in place. onStop saves the master switch and posts that same edited list
 * back to the server. Server codes decide what appears: 0 shows the list, -1 shows the "no
 * notifications" text, and any other code or a failure unchecks the switch and shows an alert.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.RestClient;
import ru.lorvator.coreapp.api.model.ApiResponse;
import ru.lorvator.coreapp.api.model.Notification;
import ru.lorvator.coreapp.api.model.NotificationMessage;
import ru.lorvator.coreapp.api.model.NotificationSub;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.PreferencesActivity;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

public class PreferenceNotificationFragment extends Fragment {

    /**
     * The master switch. Its state is saved in onStop, and every load checks it.
     */
    private SwitchCompat swt_show_notifications;
    /**
     * Set only by showNotifications. onStop posts its adapter's list, so nothing is sent until a
     * list has been shown.
     */
    private ListView v_show_notifications_ext;
    private TextView tv_no_notification;

    /**
     * The arguments bundle is empty; the fragment takes no input.
     */
    public static PreferenceNotificationFragment newInstance() {

        PreferenceNotificationFragment fragment = new PreferenceNotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_preference_notification, container, false);
        swt_show_notifications = (SwitchCompat) rootView.findViewById(R.id.swt_show_notifications);
        LinearLayout ll_show_notifications = (LinearLayout) rootView
                .findViewById(R.id.ll_show_notifications);
        tv_no_notification = (TextView) rootView.findViewById(R.id.tv_no_notification);
        // Tapping the whole row toggles the switch, which fires the change listener just like a
        // direct tap on the switch.
        ll_show_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swt_show_notifications.setChecked(!swt_show_notifications.isChecked());
            }
        });
        if (swt_show_notifications != null) {
            // The initial state is set before the listener is attached, so no callback fires here.
            // That is why the load is started explicitly just below.
            swt_show_notifications.setChecked(PreferenceHelper.getBoolean("SHOW_NOTIFIC") &&
                    GameUtil.isLoggedIn());
            if (swt_show_notifications.isChecked()) {
                getNotificationsFromServer();
            }
            swt_show_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // When a logged-out user turns the switch on, it stays checked while the
                    // dialog is open. The dialog button unchecks it, which runs this listener
                    // again and takes the branch that hides the list.
                    if (!GameUtil.isLoggedIn() && compoundButton.isChecked()) {
                        new AlertDialog.Builder(compoundButton.getContext(), R.style.AlertDialog)
                                .setTitle(AppApplication.getAppContext().getString(R.string.attention))
                                .setMessage(AppApplication.getAppContext().getString(R.string.cannot_set_notifications))
                                .setNegativeButton(AppApplication.getAppContext().getString(R.string.good), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        swt_show_notifications.setChecked(false);
                                    }
                                })
                                .show();
                    } else {
                        if (compoundButton.isChecked() && GameUtil.isLoggedIn()) {
                            getNotificationsFromServer();
                        } else {
                            // This lookup goes through the activity into a local variable, so the
                            // field used by onStop keeps whatever showNotifications last stored.
                            View v_show_notifications_ext = getActivity().findViewById(R.id.v_show_notifications_ext);
                            if (v_show_notifications_ext != null) {
                                v_show_notifications_ext
                                        .setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The switch state is saved on every stop, before any network work and whether or not the
        // user is logged in.
        PreferenceHelper.savePrefer("SHOW_NOTIFIC", swt_show_notifications.isChecked());
        if (GameUtil.isLoggedIn()) {
            // The adapter's list is the same ArrayList that showNotifications received. Because
            // row switches and the sub-option dialog write their selected values into it, posting
            // it sends the user's edits.
            if (v_show_notifications_ext != null && v_show_notifications_ext.getAdapter() != null) {
                ArrayList<Notification> notifications = (ArrayList<Notification>) ((NotificationAdapter) v_show_notifications_ext
                        .getAdapter()).notificationList;
                RestClient restClient = new RestClient();
                if (GameUtil.isLoggedIn()) {
                    restClient.getApiService().postNotifications(
                            GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(getContext()),
                            notifications, new Callback<ApiResponse>() {
                                @Override
                                public void success(ApiResponse apiResponse, Response response) {
                                }

                                // Only failure is reported. The toast uses the application context
                                // because the fragment may already be gone when the reply arrives.
                                @Override
                                public void failure(RetrofitError error) {
                                    Toast.makeText(
                                            AppApplication.getAppContext(),
                                            R.string.we_cant_save_notifications,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                    );

                }

            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void getNotificationsFromServer() {
        // The same guard covers both callers, the first load in onCreateView and the switch
        // listener.
        if (swt_show_notifications.isChecked() && GameUtil.isLoggedIn()) {
            // This cast requires the host to be PreferencesActivity. The bar is captured before
            // the request so that both callbacks can hide it, even after the page is left.
            final ProgressBar progressBar = ((PreferencesActivity) getActivity()).getProgressBar();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            RestClient restClient = new RestClient();
            restClient.getApiService().getNotifications(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(getContext()),
                    new Callback<NotificationMessage>() {
                        @Override
                        public void success(NotificationMessage apiResponse, Response response) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            // The page may have been left before the reply came.
                            if (getActivity() == null) {
                                return;
                            }
                            tv_no_notification.setVisibility(View.GONE);
                            // Code 0 shows the list. Any other code unchecks the switch, which
                            // runs its listener and hides the list. After that, -1 shows the "no
                            // notifications" text and any other code shows the alert.
                            if (apiResponse.code == 0) {
                                ArrayList<Notification> notifications = apiResponse.data;
                                showNotifications(notifications);
                            } else {
                                swt_show_notifications.setChecked(false);
                                if (apiResponse.code == -1) {
                                    tv_no_notification.setVisibility(View.VISIBLE);
                                } else {
                                    showAlert();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            try {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                if (getActivity() == null) {
                                    return;
                                }
                                swt_show_notifications.setChecked(false);
                                // The error body is read as a NotificationMessage. A missing or
                                // differently shaped body throws, and the catch turns that into
                                // the generic alert, as does any code but -1.
                                NotificationMessage notificationMessage = (NotificationMessage) error.getBody();
                                if (notificationMessage.code == -1) {
                                    tv_no_notification.setVisibility(View.VISIBLE);
                                } else {
                                    showAlert();
                                }
                            } catch (Exception ex) {
                                showAlert();
                            }
                        }
                    });

        }
    }

    /**
     * A generic "something went wrong" alert, shown for unknown codes and for replies that cannot
     * be read.
     */
    private void showAlert() {
        AlertUtility.showAlertDialog(
                getContext(),
                AppApplication.getAppContext().getString(R.string.attention),
                AppApplication.getAppContext().getString(R.string.
                        something_wrong)
        );
    }

    private void showNotifications(ArrayList<Notification> notifications) {
        // The list is found through the activity and stored in the field that onStop later reads.
        v_show_notifications_ext = (ListView) getActivity().findViewById(R.id.v_show_notifications_ext);
        if (v_show_notifications_ext != null) {
            // The list is shown only when it is non-empty and the switch is on for a logged-in
            // user. For example, an empty list with the switch on and the user logged in hides
            // both the list and the "no notifications" text.
            if (notifications != null && notifications.size() > 0 && swt_show_notifications.isChecked()
                    && GameUtil.isLoggedIn()) {
                NotificationAdapter notificationAdapter = new NotificationAdapter(getActivity(),
                        notifications);
                v_show_notifications_ext.setAdapter(notificationAdapter);
                tv_no_notification.setVisibility(View.GONE);
                v_show_notifications_ext.setVisibility(View.VISIBLE);
            } else {
                v_show_notifications_ext.setVisibility(View.GONE);
                tv_no_notification.setVisibility(swt_show_notifications.isChecked() && GameUtil.isLoggedIn() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Adapts the server's notification list to switch rows. It hands out the caller's list objects
     * directly, so the rows' edits land in that list.
     */
    private class NotificationAdapter extends BaseAdapter {
        private final Context context;
        private LayoutInflater inflater;
        private final List<Notification> notificationList;

        public NotificationAdapter(final Context context, final List<Notification>
                notificationList) {
            super();
            this.notificationList = notificationList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        private class ViewHolder {
            SwitchCompat swt_notification;
            TextView tv_notification;
            public LinearLayout ll_notification;
            TextView tv_group_name;
        }

        @Override
        public int getCount() {
            return notificationList.size();
        }

        @Override
        public Object getItem(int position) {
            return notificationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the row view for a notification with its switch and description.
         */
        @Override
        public View getView(int position, View convertedView, ViewGroup parent) {
            // The recycled view is thrown away, so every call inflates a fresh row with listeners
            // bound to this position's Notification.
            convertedView = null;

            if (inflater != null) {
                convertedView = inflater.inflate(R.layout.item_notification, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.swt_notification = (SwitchCompat) convertedView.findViewById(R.id.swt_notification);
                viewHolder.tv_notification = (TextView) convertedView.findViewById(R.id.tv_notification);
                viewHolder.tv_group_name = (TextView) convertedView.findViewById(R.id.tv_group_name);
                viewHolder.ll_notification = (LinearLayout) convertedView.findViewById(R.id.ll_notification);

                convertedView.setTag(viewHolder);
                convertedView.setLongClickable(false);
                final Notification notification = (Notification) getItem(position);


                viewHolder.tv_group_name.setText(notification.group);
                viewHolder.tv_notification.setText(getNotificationDesc(notification));
                viewHolder.swt_notification.setText(notification.name);
                viewHolder.swt_notification.setTag(notification);


                // The checked state is set before the listener is attached, so filling the row
                // neither writes back nor opens the sub-option dialog.
                viewHolder.swt_notification.setChecked(notification.selected != 0);
                viewHolder.swt_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        ((Notification) compoundButton.getTag()).selected = compoundButton.isChecked() ? 1 : 0;
                        if (compoundButton.isChecked() && notification.subs != null && notification.subs.size() > 0) {
                            showAlertForSubs(notification, viewHolder);

                        }
                    }
                });

                viewHolder.ll_notification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.swt_notification.setChecked(!viewHolder.swt_notification.isChecked());
                    }
                });
            }
            return convertedView;
        }

        private String getNotificationDesc(Notification notification) {
            // Joins the names of the selected sub-options with " | " and falls back to desc when
            // none are selected. For example, subs A (1), B (0) and C (1) give "A | C", while all
            // zeros give notification.desc.
            String out = "";
            if (notification.subs != null) {
                for (int i = 0; i < notification.subs.size(); i++) {
                    if (notification.subs.get(i).selected == 1) {
                        if (!out.equals("")) {
                            out += " | ";
                        }
                        out += notification.subs.get(i).name;
                    }
                }
            }
            if (out.equals("")) {
                out = notification.desc;
            }
            return out;
        }

        private void showAlertForSubs(final Notification notification, final ViewHolder viewHolder) {
            // Both arrays are built from the subs in order, so an index in the dialog matches an
            // index in notification.subs.
            final CharSequence[] items = new CharSequence[notification.subs.size()];
            final boolean[] itemsChecked = new boolean[notification.subs.size()];
            for (int i = 0; i < notification.subs.size(); i++) {
                NotificationSub notification_subs = notification.subs.get(i);
                items[i] = notification_subs.name;
                itemsChecked[i] = notification_subs.selected != 0;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(notification.name)
                    .setPositiveButton(context.getString(R.string.save),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // setMultiChoiceItems writes each tap into itemsChecked, so
                                    // Save copies the choices back into the subs and then
                                    // refreshes the row's description.
                                    for (int i = 0; i < items.length; i++) {
                                        notification.subs.get(i).selected = itemsChecked[i] ? 1 : 0;
                                    }
                                    viewHolder.tv_notification.setText(
                                            getNotificationDesc(notification));
                                }
                            })
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.
                            OnClickListener() {
                        // Cancel leaves the subs as they were; the row's switch stays on.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        // Nothing to do per tap, because the dialog itself keeps itemsChecked up
                        // to date.
                        @Override
                        public void onClick(final DialogInterface dialog, int which, boolean checked) {
                        }

                    }).create();
            alertDialog.show();
        }


    }
}
