/*
 * Shows the service messages in a pull-to-refresh list whose rows can be swiped away. onCreateView
 * inflates the layout, onActivityCreated seeds the list from AppState and wires up the refresh
 * gesture, and onResume starts the chain by requesting the PV systems. The systems response stores
 * the systems and builds the list, and only then are messages requested. Both responses arrive in
 * the same onResponse and are told apart by packet type, while failures go to onErrorResponse.
 * Each result is also written to AppState.
 */
package com.galnomex.solarweblive.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.ui.adapter.MessageAdapter;
import app.state.AppState;
import app.shared.base.util.MessageComparator;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.Message;
import com.galnomex.solarweblive.data.PvSystemsInfo;
import com.galnomex.solarweblive.data.ServiceMessages;
import com.galnomex.solarweblive.net.SolarwebRequests;
import com.galnomex.solarweblive.ui.SwipeDismissTouchListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This is the messages fragment.
 */
public class MessagesFragment extends Fragment implements Response.ErrorListener, Response.Listener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set once setupListView has built the adapter and swipe handling; it gates both the follow-up
     * message request and the error display.
     */
    private boolean listInitialized = false;
    private View rootView;
    private MessageAdapter adapter;
    /**
     * The current message list; it is null after an error, which updateEmptyView treats like an
     * empty list.
     */
    private ArrayList<Message> messages;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;

    /*
     * @see androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
     */
    @Override
    public void onRefresh() {
        // A pull forces a reload (true), unlike the first load, which passes false.
        SolarwebRequests.requestServiceMessages(this, MessagesFragment.this, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts from a copy of the messages cached in AppState, so the list has content before
        // any response arrives.
        messages = new ArrayList<>();
        messages.addAll(AppState.getInstance().getMessages());

        // rootView was set in onCreateView, which runs before this method.
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipeLayout);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.app_background,
                                    R.color.blue, R.color.app_background);
    }

    @Override
    public void onResponse(Object data) {
        // The responses to both requests come here; the packet's subclass picks the branch, and
        // any other packet type is ignored.
        DataPacket dataPacket = (DataPacket) data;
        if (dataPacket != null) {
            if (dataPacket instanceof PvSystemsInfo) {
                // The system list must be stored before messages are requested, so the list view
                // is built first and messages are loaded next, only once there is a list for them.
                AppState.getInstance().setPvSystems(((PvSystemsInfo) dataPacket).Data.PVSystems);
                setupListView();
                // setupListView does nothing while the fragment is detached, so in that case no
                // message request is made.
                if (this.listInitialized) {
                    loadData(false);
                }
            } else if (dataPacket instanceof ServiceMessages) {
                AppState.getInstance().setMessages(((ServiceMessages) dataPacket).Data.Messages);
                // The field now points at the response list; the existing adapter is refilled from
                // it below instead of being rebuilt.
                this.messages = ((ServiceMessages) dataPacket).Data.Messages;
                // The empty text is reset here because an earlier error may have left the error
                // text in place.
                this.emptyView.setText(R.string.no_data_available);
                this.updateEmptyView();
                this.swipeRefreshLayout.setRefreshing(false);

                // update adapter
                this.adapter.clear();
                // The adapter receives the present moment in UTC before the new items are added.
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                this.adapter.setCurrentTime(now);
                // Adding and sorting are skipped when the response carried no message list.
                if (this.messages != null) {
                    this.adapter.addAll(this.messages);
                    // Sorting after addAll orders the whole new set by MessageComparator.
                    this.adapter.sort(new MessageComparator());
                }
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadData(boolean forceReload) {
        SolarwebRequests.requestServiceMessages(this, MessagesFragment.this, forceReload);
    }

    /**
     * Sets up the main message list with adapter
     */
    private void setupListView() {
        // Without an activity there is no context for the adapter, so nothing is built and
        // listInitialized stays false.
        if (this.getActivity() != null) {
            ListView messageListView = (ListView) this.rootView.findViewById(android.R.id.list);
            this.emptyView = (TextView) this.rootView.findViewById(android.R.id.empty);

            // make sure list is not null
            if (this.messages == null) {
                // Covers the state after an error, when messages was set to null.
                this.messages = new ArrayList<>();
                this.messages.addAll(AppState.getInstance().getMessages());
            }

            // initialize the list adapter
            this.adapter = new MessageAdapter(getActivity(), R.layout.list_item_messages_list, this.messages);
            this.adapter.sort(new MessageComparator());

            // Set the adapter
            messageListView.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();

            // Create a ListView-specific touch listener to dismiss messages by swiping.
            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                    messageListView, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(int position) {
                    // Every row may be swiped away.
                    return true;
                }

                @Override
                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                    // remove selected messages from list
                    for (int position : reverseSortedPositions) {
                        // Positions come highest first, so a removal never shifts a position still
                        // to be handled: for [5, 2], removing 5 leaves the item at 2 in place.
                        Message messageToRemove = MessagesFragment.this.adapter.getItem(position);
                        // Only the adapter changes here; AppState is not updated.
                        MessagesFragment.this.adapter.remove(messageToRemove);
                    }
                    MessagesFragment.this.adapter.notifyDataSetChanged();
                }
            });

            messageListView.setOnTouchListener(touchListener);
            // Setting this scroll listener is required to ensure that during ListView scrolling,
            // we don't look for swipes.
            messageListView.setOnScrollListener(touchListener.getScrollListener());

            this.listInitialized = true;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // A null list makes updateEmptyView show the error text, and a later setupListView starts
        // again from AppState's cache.
        this.messages = null;
        // update view / message list
        if (!this.listInitialized) {
            // An error can arrive before the systems response has built the list, so the list is
            // built here to have a view for the error text.
            this.setupListView();
        }
        // Detached before the list was built: there is no view to show the error in.
        if (!this.listInitialized) {
            return;
        }
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.notifyDataSetChanged();
        }
        this.emptyView.setText(R.string.error_loading_data);
        this.updateEmptyView();
        this.swipeRefreshLayout.setRefreshing(false);
    }

    public void updateEmptyView() {
        // updated visibility on empty view
        this.emptyView.setVisibility((this.messages == null || this.messages.isEmpty()) ? View.VISIBLE : View.GONE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this main fragment
        this.rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        // Kept in a field because onActivityCreated, setupListView and the error path look up
        // views in it.
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting defers the refreshing state to the view's message queue instead of setting it
        // inside onResume.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Each load starts with the systems request, and messages are requested only from its
        // response, so a failure here leads to no message request.
        SolarwebRequests.requestPvSystems(this, MessagesFragment.this, false);
    }
}
