/*
 * Shows the people a camera is shared with and its pending invitations in one list, and lets the
 * owner create or delete them. On first view creation loadSharing asks the "sharings" callable for
 * both kinds of entry, and onSharingLoaded fills the shared `data` list, which the adapter and
 * every handler read and change. Long clicks or photo taps toggle each item's `marked` flag, and
 * the options menu shows a delete action whenever something is marked. deleteConfirmed sets
 * `deleting` on every marked item and sends them either to the server callable or to a Firestore
 * batch; deletingDone then removes the rows and deletingError restores them. The add button stores
 * a new document in the Firestore "invitations" collection and then opens a share chooser with a
 * link. onViewCreated must run first, because it assigns the view model, the views and `data`,
 * which everything else uses.
 */
package unnamed;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.WriteBatch;
import android.os.VibrationEffect;
import androidx.lifecycle.Lifecycle;

import androidx.lifecycle.ViewModelProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import com.google.android.material.snackbar.Snackbar;

import cz.renrotix.securitycamera.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment managing sharing of the camera with other users
 */
public class SharingFragment extends Fragment {
    
    /**
     * A single-thread executor runs the photo downloads started by loadBitmapFromUrl one after
     * another, in the order they were submitted, off the main thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Bundle keys written by onSaveInstanceState and read in onViewCreated; the two lists are only
     * read when SERVER_LOADED is true.
     */
    private static final String BACKUP_USERS = "backupUsers";
    private static final String BACKUP_INVITES = "backupInvites";
    private static final String SERVER_LOADED = "loaded";

    /**
     * data class used as base for items in sharing list
     */
    public static class SharingItem {
        /**
         * Stored as the row view's tag in getView, so findItemById and listView.findViewWithTag
         * locate items and rows by it; with duplicate ids only the first match is found.
         */
        String id;                  // can be userId or invitationId, cannot used as android res id!
        /**
         * Toggled by onItemLongClick and cleared by unmarkSelected; onPrepareMenu and
         * onDeleteClick count it, and deleteConfirmed picks items by it.
         */
        boolean marked;             // row marked for delete
        /**
         * Set by deleteConfirmed on each marked item; such rows are drawn at alpha 0.3 until
         * deletingDone removes them or deletingError clears the flag.
         */
        boolean deleting;           // row in process of deleting
    }

    /**
     * sharing item representing user who has shared access to the camera
     */
    public static class ShareUserItem extends SharingItem implements Parcelable {

        String email;
        String displayName;
        String photoURL;

        /**
         * A null name or photo URL is stored as an empty string, which is why later code tests
         * isEmpty; email is kept exactly as passed.
         */
        public ShareUserItem(String id, String email, String name, String photoURL) {
            this.id = id;
            this.email = email;
            this.displayName = name != null ? name : "";
            this.photoURL = photoURL != null ? photoURL : "";
            this.marked = false;
            this.deleting = false;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them (id, email, name, photo
         * URL, then the two flags as ints); changing either side alone corrupts restored items.
         */
        public ShareUserItem(Parcel in) {
            id = in.readString();
            email = in.readString();
            displayName = in.readString();
            photoURL = in.readString();
            marked = in.readInt()!=0;
            deleting = in.readInt()!=0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(email);
            dest.writeString(displayName);
            dest.writeString(photoURL);
            // Booleans travel as 1 or 0 and are read back with "!= 0".
            dest.writeInt(marked ? 1 : 0);
            dest.writeInt(deleting ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ShareUserItem> CREATOR = new Creator<ShareUserItem>() {
            @Override
            public ShareUserItem createFromParcel(Parcel in) {
                return new ShareUserItem(in);
            }

            @Override
            public ShareUserItem[] newArray(int size) {
                return new ShareUserItem[size];
            }
        };

    }

    /**
     * sharing item representing invitation, for which user has not accepted yet
     */
    public static class InvitationItem extends SharingItem implements Parcelable {

        String invitationId;
        Date timeStamp;

        /**
         * itemId is the Firestore document id, used for tagging and deletion, while invitationId
         * is the code placed in the shared link.
         */
        public InvitationItem(String itemId, String invitationId, Date timeStamp) {
            this.id = itemId;
            this.invitationId = invitationId;
            this.timeStamp = timeStamp;
            this.marked = false;
            this.deleting = false;
        }

        public InvitationItem(Parcel in) {
            id = in.readString();
            invitationId = in.readString();
            // The timestamp travels as a Serializable; this read order must mirror writeToParcel.
            timeStamp = (Date) in.readSerializable();
            marked = in.readInt()!=0;
            deleting = in.readInt()!=0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(invitationId);
            dest.writeSerializable(timeStamp);
            dest.writeInt(marked?1:0);
            dest.writeInt(deleting?1:0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<InvitationItem> CREATOR = new Creator<InvitationItem>() {
            @Override
            public InvitationItem createFromParcel(Parcel in) {
                return new InvitationItem(in);
            }

            @Override
            public InvitationItem[] newArray(int size) {
                return new InvitationItem[size];
            }
        };
    }

    /**
     * comparator for items of sharing table
     * order of items in sharing table:
     *      all friends (alphabetically)
     *      invitations (by create time, newest first)
     */
    public static class SharingSortComparator implements Comparator {
        /**
         * Negative means o1 sorts first, so a user always precedes an invitation, whichever
         * argument each is.
         */
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof ShareUserItem && o2 instanceof InvitationItem) {
                return -1;
            }
            if (o1 instanceof InvitationItem && o2 instanceof ShareUserItem) {
                return 1;
            }

            if (o1 instanceof ShareUserItem) {
                ShareUserItem item1 = (ShareUserItem) o1;
                // The sort key falls back to email when the display name is empty; "bob" against
                // "Alice" compares case-insensitively, so Alice sorts first.
                String name1 = item1.displayName != null && !item1.displayName.isEmpty() ? item1.displayName : item1.email;
                ShareUserItem item2 = (ShareUserItem) o2;
                String name2 = item2.displayName != null && !item2.displayName.isEmpty() ? item2.displayName : item2.email;
                return name1.compareToIgnoreCase(name2);
            }

            if (o1 instanceof InvitationItem) {
                InvitationItem item1 = (InvitationItem) o1;
                // Larger epoch milliseconds are newer and return -1, so an item at 2000 ms sorts
                // before one at 1000 ms.
                long time1 = item1.timeStamp.getTime();
                InvitationItem item2 = (InvitationItem) o2;
                long time2 = item2.timeStamp.getTime();
                if (time1 == time2) {
                    return 0;
                }
                if (time1 > time2) {
                    return -1;
                }
                return 1;
            }

            // Reached only when o1 is neither item subtype.
            return 1;
        }
    }


    /**
     * Adapter for Sharing ListView, every item represents either a user with shared
     * access to the camera or a pending invitation.
     */
    public class SharingAdapter extends ArrayAdapter {

        /**
         * The layout resource passed is 0 because getView inflates its own row layout.
         */
        public SharingAdapter(Context context, ArrayList<SharingItem> data) {
            super(context, 0, data);
        }

        /**
         * called for every touch event over particular row
         */
        private boolean onTouch(SharingItem item, View box, MotionEvent motionEvent) {
            // Always returns false, so the touch is not consumed and the long-click and click
            // listeners still receive it.
            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // highlight row while touching
                    box.setBackgroundColor(ContextCompat.getColor(getContext(), ResourceIds3.shareRowTitleTouched));
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel removes the touch highlight by redrawing the row's marked
                    // or normal colour.
                    setItemBackground(box, item);
                    break;
            }
            return false;
        }

        /**
         * long click on a row = toggle marking item for deletion
         */
        private boolean onLongClick(View item) {
            // Returning true consumes the long click so no ordinary click follows; passing true
            // also triggers the vibration.
            onItemLongClick(getContext(), item, true);
            return true;
        }

        /**
         * short click directly on image = toggle marking item for deletion
         */
        private void onImageClick(View image) {
            // The image's direct parent must be the row that carries the id tag; if the parent has
            // no tag, findItemById returns null and nothing toggles.
            ViewParent parent = image.getParent();
            if (parent instanceof View) {
                onItemLongClick(getContext(), (View) parent, false);
            }
        }

        /**
         * ListView recycles rows, so each bind resets the photo, the texts, the background, the
         * tag and the listeners, and the listeners capture this position's item. Without this, a
         * reused row would keep the previous item's look and click target.
         */
        @Override @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Get the data item for this position
            SharingItem item = (SharingItem) getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // attachToRoot is false because the ListView adds the returned row itself.
                convertView = LayoutInflater.from(getContext()).inflate(LayoutRes.row_sharing, parent, false);
            }
            if (item == null) {
                return convertView;
            }

            // setup view
            setItemPhoto(convertView, item);
            setItemLines(getContext(), convertView, item);
            setItemBackground(convertView, item);

            // save item
            convertView.setTag(item.id);

            // set click listeners
            convertView.setOnTouchListener((view, motionEvent) -> onTouch(item, view, motionEvent));
            convertView.setOnLongClickListener(this::onLongClick);
            convertView.findViewById(ViewIds.box_sharing_img).setOnClickListener(this::onImageClick);

            return convertView;
        }
    }



    private FirebaseFirestore firestore;
    private CameraViewModel viewModel;
    private FloatingActionButton floatingActionButton;
    private ProgressBar progressBar;
    private TextView loadingText;
    private ListView listView;
    private SharingAdapter adapter;
    private Vibrator vibrator;

    // data used in adapter
    private ArrayList<SharingItem> data;
    // if server has been queried for sharing
    private boolean serverLoaded;


    /**
     * Task for loading bitmap from given URL
     */
    public Task<Bitmap> loadBitmapFromUrl(String url) {
        // The result or the exception is set on the executor thread. A URL or read failure fails
        // the task, and setItemPhoto attaches only a success listener, so on failure the letter
        // avatar stays.
        TaskCompletionSource<Bitmap> tcs = new TaskCompletionSource<>();
        executorService.submit(() -> {
            try {
                tcs.setResult(BitmapFactory.decodeStream(new URL(url).openStream()));
            } catch (Exception e) {
                tcs.setException(e);
            }
        });
        return tcs.getTask();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firestore = FirebaseFirestore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_sharing, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // viewModel was assigned in onViewCreated, which runs before onStart; when data is missing
        // the app bar title is left unchanged.
        if (viewModel.isMissingData()) {
            return;
        }

        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        activity.setTopAppBarDefault(StringResources.pref_cam_sharing_title);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Scoped to the activity, so the same view model instance is returned to any caller that
        // uses this activity as owner. The early return leaves every view field unset, and the
        // other handlers assume those fields exist.
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        if (viewModel.isMissingData()) {
            return;
        }

        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        Context context = requireContext();

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        progressBar = view.findViewById(ViewIds.shareProgressBar);

        listView = view.findViewById(ViewIds.shareListView);
        // The same TextView serves as the list's empty view and as loadingText, and showMainInfo
        // and dismissMainInfo also switch the list's visibility directly.
        listView.setEmptyView(view.findViewById(ViewIds.shareEmptyText));
        data = new ArrayList<>();
        adapter = new SharingAdapter(context, data);
        listView.setAdapter(adapter);
        loadingText = view.findViewById(ViewIds.shareEmptyText);

        // The provider is bound to the view's lifecycle at RESUMED, so the menu entries exist only
        // while the view is resumed.
        activity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.mon_share_menu, menu);
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
                // Recounted on every invalidateMenu call, so the delete action and the title
                // always follow the current marks.
                int markedItems = 0;
                for (SharingItem item : data) {
                    if (item.marked) markedItems++;
                }
                menu.findItem(ViewIds.action_share_delete).setVisible(markedItems > 0);
                setTitleByMarkedCount(markedItems);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == ViewIds.action_share_delete) {
                    onDeleteClick();
                    return true;
                }
                return false;
            }
            @Override
            public void onMenuClosed(@NonNull Menu menu) {}
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        // A previous instance saves the flag only after loading finished; otherwise getBoolean
        // returns false here and the list is fetched from the server again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SERVER_LOADED)) {
            // fragment is created from backup, reload data from backup
            Log2.rootTree.d("Loading data from backup");
            serverLoaded = true;
            showProgressBar(false);
            ArrayList<ShareUserItem> users = savedInstanceState.getParcelableArrayList(BACKUP_USERS);
            ArrayList<InvitationItem> invitations = savedInstanceState.getParcelableArrayList(BACKUP_INVITES);
            if (users != null) {
                data.addAll(users);
            }
            if (invitations != null) {
                data.addAll(invitations);
            }
            if (data.isEmpty()) {
                showMainInfo(StringResources.pref_cam_no_sharing);
            } else {
                // Users and invitations are appended as two separate groups, so sorting restores
                // the mixed display order.
                Collections.sort(data, new SharingSortComparator());
                dismissMainInfo();
            }
            adapter.notifyDataSetChanged();
        } else {
            // server sharings has not been loaded, starts loading
            serverLoaded = false;
            showProgressBar(true);
            // loadSharing appends to `data`, which is freshly created above, so no entries are
            // duplicated.
            loadSharing();
        }

        // FloatingActionButton
        floatingActionButton = view.findViewById(ViewIds.share_floating_add);
        // On a shared camera the button is hidden and never gets a click listener, so no
        // invitations can be created.
        if (viewModel.isShared()) {
            // if shared camera, I cannot create new sharings
            floatingActionButton.hide();

        } else {
            // otherwise show FAB for adding new sharing
            floatingActionButton.show();
            floatingActionButton.setOnClickListener(this::onAddButtonClick);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before loading completes, so a recreation during loading queries the
        // server again.
        if (serverLoaded) {
            outState.putBoolean(SERVER_LOADED, true);

            // The list is split by type so that each part is restored with its own CREATOR through
            // getParcelableArrayList; the marked and deleting flags travel with the items.
            ArrayList<ShareUserItem> users = new ArrayList<>();
            ArrayList<InvitationItem> invitations = new ArrayList<>();
            for (SharingItem item : data) {
                if (item instanceof ShareUserItem) {
                    users.add((ShareUserItem) item);
                }
                if (item instanceof InvitationItem) {
                    invitations.add((InvitationItem) item);
                }
            }
            outState.putParcelableArrayList(BACKUP_USERS, users);
            outState.putParcelableArrayList(BACKUP_INVITES, invitations);
        }
    }

    //
    // Firestore interaction
    //

    /**
     * failed to read data from FireStore
     */
    private void loadSharingsError(String message) {
        // The connect-failed text replaces the list and hides it; the cause only goes to the log.
        Log2.rootTree.e("Error getting sharing users/invitations: %s", message);
        showMainInfo(StringResources.server_error_connect_failed);
        showProgressBar(false);
    }

    /**
     * loading of Sharing users finished
     */
    private void loadSharingsDone() {
        Log2.rootTree.d("Loading sharings done, items %s", data.size());
        // Marks the data as complete so that onSaveInstanceState will back it up, then sorts it,
        // refreshes the menu and title, and redraws the list.
        serverLoaded = true;
        if (data.isEmpty()) {
            showMainInfo(StringResources.pref_cam_no_sharing);
        } else {
            Collections.sort(data, new SharingSortComparator());
            dismissMainInfo();
        }
        if (getActivity() != null) {
            getActivity().invalidateMenu();
        }
        adapter.notifyDataSetChanged();
        showProgressBar(false);
    }

    /**
     * opens chooser for sending the invitation link
     */
    private void sendInvitation(String link) {
        Log2.rootTree.d("Starting flow for selecting friends to invite, link: %s", link);
        // End of the successful add path; this re-enables the button that onAddClicked disabled.
        showProgressBar(false);
        floatingActionButton.setEnabled(true);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringResources.app_name));
        // The message is formatted with the camera's name and the invitation link.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(StringResources.invite_text_sharing, viewModel.getCameraData().getName(), link));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(StringResources.invite_title)));
    }

    /**
     * builds invitation link and sends it to users
     */
    private void createDynamicLink(String invitationId) {
        // The invitation code is appended as the value of query parameter "c".
        String dynamicLink = "https://app-links.example/invite/?c=" + invitationId;
        sendInvitation(dynamicLink);
    }

    /**
     * invitation has been stored on server
     */
    private void onInvitationStored(String invitationId, DocumentReference docRef) {
        // The Firestore document id becomes the item id. The display time is the device's current
        // time, because the server timestamp is not read back; the next load uses the server's
        // "ts".
        InvitationItem item = new InvitationItem(docRef.getId(), invitationId, new Date());
        data.add(item);
        Collections.sort(data, new SharingSortComparator());
        adapter.notifyDataSetChanged();
        dismissMainInfo();
        if (getActivity() != null) {
            getActivity().invalidateMenu();
        }
        // Runs after the list already shows the new invitation, so the row is visible while the
        // chooser is open.
        createDynamicLink(invitationId);
    }

    /**
     * when saving new invitation to firestore
     */
    private void onAddClicked() {
        Context context = getContext();
        FragmentActivity activity = getActivity();
        if (context == null || activity == null) {
            return;
        }

        // Disabled until sendInvitation or onAddClickedFailure re-enables it, which blocks a
        // second submission while the write is pending.
        floatingActionButton.setEnabled(false);
        showProgressBar(true);
        String invitationId = CameraUtils.getRandomString(8);
        HashMap<String, Object> map = new HashMap<>();
        map.put("invitationId", invitationId);
        map.put("userId", viewModel.getUserId());
        map.put("cameraId", viewModel.getCameraId());
        // serverTimestamp is a placeholder that Firestore fills with the server's time when it
        // stores the document.
        map.put("timeStamp", FieldValue.serverTimestamp());
        // The listeners are registered with the activity, so they are dropped when it stops.
        firestore.collection("invitations").add(map)
                .addOnSuccessListener(activity, docRef -> onInvitationStored(invitationId, docRef))
                .addOnFailureListener(activity, this::onAddClickedFailure);
    }

    /**
     * when saving new invitation to firestore FAILED
     */
    private void onAddClickedFailure(Exception e) {
        Log2.rootTree.e(e, "Error storing invitation");
        showProgressBar(false);
        // Undoes the state set by onAddClicked: hides the progress bar, re-enables the button and
        // shows the error snackbar.
        floatingActionButton.setEnabled(true);
        Snackbar.make(listView, listView.getResources().getText(StringResources.invite_error), Snackbar.LENGTH_LONG).show();
    }

    /**
     * click on add button
     */
    private void onAddButtonClick(View button) {
        onAddClicked();
    }

    private void setImageLetter(ShareUserItem item, ImageView imageLetter) {
        String letterSource = item.displayName;
        if (letterSource == null || letterSource.isEmpty()) {
            letterSource = item.email;
        }
        if (letterSource == null || letterSource.isEmpty()) {
            letterSource = "#";
        }
        // Each item id always maps to the same colour: a hash of -7 with 5 colours gives abs 7,
        // and 7 % 5 selects index 2.
        int color = ShapeSpec.MATERIAL_COLORS[Math.abs(item.id.hashCode()) % ShapeSpec.MATERIAL_COLORS.length];
        // The first character of the display name, else of the email, else "#", is passed with the
        // colour to the ShapeSpec builder.
        imageLetter.setImageDrawable(ShapeSpec.builder().beginConfig()
                .bold()
                .endConfig().buildRound(letterSource.substring(0,1), color));
    }

    //
    // separate used sharings from created invitations (not used yet)
    //

    private void loadSharing() {
        Context context = getContext();
        FragmentActivity activity = getActivity();
        if (context == null || activity == null) {
            return;
        }

        // The request carries objType "getAllSharings" and the camera id; on success the reply
        // arrives in onSharingLoaded as a JSONObject.
        JSONObject params = CameraUtils.jsonOf("objType", "getAllSharings");
        CameraUtils.jsonPut(params, "cameraId", viewModel.getCameraId());
        NetWheel.getInstance(context).sendToCallable("sharings", params)
                .addOnSuccessListener(activity, this::onSharingLoaded)
                .addOnFailureListener(activity, this::onLoadSharingFailed);
    }

    /**
     * fails to load sharings and invitations
     */
    private void onLoadSharingFailed(Exception exception) {
        loadSharingsError(exception.getMessage());
    }

    /**
     * fully loaded all data
     */
    private void onSharingLoaded(JSONObject jsonObject) {
        Log2.rootTree.d("Got sharing users and invitations");
        try {
            // Both arrays are required; if either is missing, getJSONArray throws and the catch
            // below reports a load error.
            JSONArray sharings = jsonObject.getJSONArray("sharings");
            JSONArray invitations = jsonObject.getJSONArray("invitations");
            for (int a=0; a<sharings.length(); a++) {
                JSONObject item = sharings.getJSONObject(a);
                String uid = item.getString("uid");
                String email = item.getString("email");
                // optString returns an empty string for an absent key, while uid and email use
                // getString and must be present.
                String displayName = item.optString("displayName");
                String photoURL = item.optString("photoURL");
                ShareUserItem shareUser = new ShareUserItem(uid, email, displayName, photoURL);
                data.add(shareUser);
            }
            for (int a=0; a<invitations.length(); a++) {
                JSONObject item = invitations.getJSONObject(a);
                String id = item.getString("id");
                String invId = item.getString("invitationId");
                // "ts" is read as epoch milliseconds and turned into a Date through the Calendar.
                long timeStamp = item.getLong("ts");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeStamp);

                InvitationItem invItem = new InvitationItem(id, invId, calendar.getTime());
                data.add(invItem);
            }
            loadSharingsDone();

        } catch (JSONException e) {
            loadSharingsError(e.getMessage());
        }
    }

    /**
     * delete selected invitations
     */
    private void deleteInvitations(ArrayList<String> invitationIds) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // delete invitations
        WriteBatch batch = firestore.batch();
        int mutations = 0;
        for (String id : invitationIds) {
            DocumentReference ref = firestore.collection("invitations").document(id);
            batch.delete(ref);
            mutations++;
        }
        // commit mutations if there are any
        Task<Void> commitTask =  mutations > 0 ? batch.commit() : Tasks.forResult(null);
        // The listener is registered with the activity and handles both outcomes in
        // onInvitationsDeleteResult.
        commitTask.addOnCompleteListener(activity, this::onInvitationsDeleteResult);
    }

    /**
     * returned from deleting selected invitations
     */
    private void onInvitationsDeleteResult(Task<Void> task) {
        if (task.isSuccessful()) {
            Log2.rootTree.d("Invitations deleted");
            deletingDone();
        } else {
            Exception exception = task.getException();
            Log2.rootTree.e(exception, "Error deleting invitation");
            deletingError();
        }
    }

    /**
     * delete selected users from this camera
     */
    private void deleteUsersAndInvites(ArrayList<String> userIds, ArrayList<String> invitationIds) {
        Context context = getContext();
        FragmentActivity activity = getActivity();
        if (context == null || activity == null) {
            return;
        }

        // Both id lists become JSON arrays inside one "removeSharings" request for the camera.
        JSONArray userIdsArray = new JSONArray(userIds);
        JSONArray invitationIdsArray = new JSONArray(invitationIds);
        JSONObject params = CameraUtils.jsonOf("objType", "removeSharings");
        CameraUtils.jsonPut(params, "cameraId",viewModel.getCameraId());
        CameraUtils.jsonPut(params, "userIds",userIdsArray);
        CameraUtils.jsonPut(params, "invitationIds",invitationIdsArray);
        Log2.rootTree.d("Deleting " + userIds.size() + " users and " + invitationIds.size() + " invitations from server");
        // A completion listener handles success and failure alike in onUsersDeleteResult.
        NetWheel.getInstance(context).sendToCallable("sharings", params)
                .addOnCompleteListener(activity, this::onUsersDeleteResult);
    }

    /**
     * returned from deleting selected users from this camera
     */
    private void onUsersDeleteResult(Task task) {
        if (task.isSuccessful()) {
            Log2.rootTree.d("Users deleted from sharings");
            deletingDone();
        } else {
            Log2.rootTree.e("Error deleting users from sharing %s", CameraUtils.getErrorMessage(task));
            deletingError();
        }
    }

    /**
     * Finished deleting all items marked for delete
     */
    private void deletingDone() {
        // delete rows from adapter
        for (int i = data.size()-1; i >=0; i--) {
            // The loop walks backwards so removing index i never shifts entries not yet visited:
            // with [user, inv1, inv2] and both invitations flagged, indexes 2 and 1 are removed
            // and the user at 0 stays.
            SharingItem item = data.get(i);
            if (item.deleting) {
                data.remove(i);
            }
        }
        // set main message if adapter is empty
        if (data.isEmpty()) {
            showMainInfo(StringResources.pref_cam_no_sharing);
        } else {
            Collections.sort(data, new SharingSortComparator());
        }
        if (getActivity() != null) {
            getActivity().invalidateMenu();
        }
        adapter.notifyDataSetChanged();
        showProgressBar(false);
    }

    /**
     * Deleting of items marked for delete failed
     */
    private void deletingError() {
        // restore rows that were being deleted
        for (SharingItem item : data) {
            // Only the deleting flag is reset and marked stays set, so the same items remain
            // selected for another delete attempt.
            if (item.deleting) {
                item.deleting = false;
                // Rows that are not on screen have no view; they are redrawn when getView binds
                // them.
                View row = listView.findViewWithTag(item.id);
                if (row != null) {
                    setItemBackground(row, item);
                }
            }
        }
        showProgressBar(false);
        if (getActivity() != null) {
            getActivity().invalidateMenu();
        }
        Snackbar.make(listView, listView.getResources().getText(StringResources.sharing_delete_error), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * calls to delete sharing and invitations
     */
    public void deleteConfirmed() {
        if (getContext() == null) {
            return;
        }
        showProgressBar(true);

        // identify which items to delete
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<String> invitationIds = new ArrayList<>();
        // Every marked item is sorted by type into user ids or invitation ids. If any user is
        // marked, both lists go to the server callable; otherwise only the invitation documents
        // are deleted through a Firestore batch.
        for (int i=data.size()-1; i>=0; i--) {
            SharingItem item = data.get(i);
            if (item.marked) {
                if (item instanceof ShareUserItem) {
                    userIds.add(item.id);
                } else {
                    invitationIds.add(item.id);
                }
                // The flag is set before the request is sent, because deletingDone and
                // deletingError find the affected rows by it.
                item.deleting = true;
                View row = listView.findViewWithTag(item.id);
                if (row != null) {
                    setItemBackground(row, item);
                }
            }
        }

        // if any user is in delete items
        if (!userIds.isEmpty()) {
            // remove users from sharings and also delete all camera invitations
            deleteUsersAndInvites(userIds, invitationIds);

        } else {
            // delete only invitations
            deleteInvitations(invitationIds);
        }
    }

    /**
     * Clears every mark and redraws the visible rows so that the check mark gives way to the
     * avatar. Returns true only if at least one item was marked, and only then is the menu
     * refreshed.
     */
    public boolean unmarkSelected() {
        boolean unmarked = false;
        for (SharingItem item : data) {
            if (item.marked) {
                item.marked = false;
                View row = listView.findViewWithTag(item.id);
                if (row != null) {
                    setItemBackground(row, item);
                    setItemPhoto(row, item);
                }
                unmarked = true;
            }
        }
        if (unmarked && getActivity() != null) {
            getActivity().invalidateMenu();
        }
        return unmarked;
    }

    //
    // small UI methods
    //

    /**
     * sets photo on one row of sharings
     */
    private void setItemPhoto(View item, SharingItem shareItem) {
        ImageView photo = item.findViewById(ViewIds.box_sharing_img);
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_standard_05_margin);
        // A mark takes priority over both the avatar and the hourglass, for either item type.
        if (shareItem.marked) {
            photo.setPadding(padding, padding, padding, padding);
            photo.setImageResource(DrawableIds.ic_mark_white_svg);
            photo.setBackgroundResource(DrawableIds.bck_share_marked);

        } else if (shareItem instanceof ShareUserItem) {
            ShareUserItem user = (ShareUserItem) shareItem;
            // Clears the background and padding that the marked state may have left on a recycled
            // view.
            photo.setBackground(null);
            photo.setPadding(0, 0, 0, 0);
            setImageLetter(user, photo);
            if (user.photoURL != null && !user.photoURL.isEmpty()) {
                // The letter avatar shows at once, and the downloaded photo replaces it if the
                // download succeeds.
                loadBitmapFromUrl(user.photoURL).addOnSuccessListener(requireActivity(), bitmap -> {
                    photo.post(() -> {
                        // Checked when the bitmap arrives: if the row was rebound to another item
                        // (its tag changed) or the user was marked meanwhile, the bitmap is
                        // dropped so it cannot overwrite the wrong row or the check mark.
                        if (!user.marked && user.id.equals(item.getTag())) {
                            photo.setImageBitmap(bitmap);
                        }
                    });
                });
            }

        } else { // instance of InvitationItem
            // Invitations show an hourglass on the empty background until they are accepted.
            photo.setPadding(padding, padding, padding, padding);
            photo.setBackgroundResource(DrawableIds.bck_share_empty);
            photo.setImageResource(DrawableIds.ic_hourglass_empty_svg);
        }
    }

    /**
     * sets title on one row of the table
     * @param item row view
     * @param shareItem item in adapter
     */
    private void setItemLines(Context context, View item, SharingItem shareItem) {
        TextView line1 = item.findViewById(ViewIds.box_sharing_line1);
        TextView line2 = item.findViewById(ViewIds.box_sharing_line2);
        if (shareItem instanceof ShareUserItem) {
            ShareUserItem user = (ShareUserItem) shareItem;
            line1.setText(user.displayName);
            line2.setText(user.email);

        } else { // instance of InvitationItem
            InvitationItem invitation = (InvitationItem) shareItem;
            // Line one formats the item's id, which is the document id and not the invitation
            // code; line two shows the time relative to now through CameraUtils.getBeforeSentence.
            line1.setText(getString(StringResources.sharing_invitation_id, invitation.id));
            line2.setText(CameraUtils.getBeforeSentence(context, invitation.timeStamp, 0));
        }
    }

    /**
     * sets background and alpha on a row of the table
     */
    private void setItemBackground(View item, SharingItem shareItem) {
        // A detached fragment has no context, so the row is left as it is.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // tint on back and alpha
        int colorType;
        if (shareItem.marked) {
            colorType = ResourceIds3.shareRowTitleSelected;
        } else {
            colorType = ResourceIds3.shareRowTitle;
        }
        item.setBackgroundColor(ContextCompat.getColor(context, colorType));
        // Rows waiting for deletion are dimmed to 30 percent opacity.
        item.setAlpha(shareItem.deleting ? 0.3f : 1.0f);
    }

    /**
     * set title of activity depending of how items marked
     */
    private void setTitleByMarkedCount(int markedCount) {
        CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
        if (activity == null) {
            return;
        }

        // A positive count shows it in the app bar; zero restores the default sharing title.
        if (markedCount > 0) {
            activity.setTopAppBarMarkedCount(markedCount);
        } else {
            activity.setTopAppBarDefault(StringResources.pref_cam_share);
        }
    }

    private void showMainInfo(int idText) {
        // INVISIBLE keeps the list's layout space while the message shows.
        listView.setVisibility(View.INVISIBLE);
        loadingText.setText(idText);
        loadingText.setVisibility(View.VISIBLE);
    }

    private void dismissMainInfo() {
        loadingText.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    private void showProgressBar(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void vibrateLongPress() {
        // API 26 and later use a one-shot VibrationEffect, and older versions use the deprecated
        // duration overload; both take the duration from AppConfig.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // new vibrate method
            vibrator.vibrate(VibrationEffect.createOneShot(AppConfig.getInstance().VIBRATION_LONG_PRESS(), VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            // deprecated vibrate method
            vibrator.vibrate(AppConfig.getInstance().VIBRATION_LONG_PRESS());
        }
    }

    /**
     * Find item in internal list data by id
     */
    private SharingItem findItemById(String id) {
        // Linear scan that returns the first item with an equal id, or null when none matches; the
        // caller checks for null.
        for (SharingItem item : data) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * on long click on one row in table, toggles mark of the item
     * @param inverse if to vibrate (long press)
     */
    private void onItemLongClick(Context context, View rowItem, boolean inverse) {
        if (inverse) {
            vibrateLongPress();
        }
        // The row's tag holds the item id set in getView. The item is toggled and its photo and
        // background are redrawn, and invalidating the menu updates the delete action and the
        // marked-count title.
        SharingItem shareItem = findItemById((String) rowItem.getTag());
        if (shareItem != null) {
            // toggle marked
            shareItem.marked = !shareItem.marked;
            setItemPhoto(rowItem, shareItem);
            setItemBackground(rowItem, shareItem);
            if (getActivity() != null) {
                getActivity().invalidateMenu();
            }
        }
    }

    /**
     * called when delete action is selected in the menu
     */
    private void onDeleteClick() {
        CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
        if (activity == null) {
            return;
        }

        Log2.rootTree.d("Clicked to delete sharing");
        // Only counts the marked items and passes the count to the activity's
        // onBtnSharingDeleteClicked; the deletion itself is done by deleteConfirmed.
        int markedCount = 0;
        for (SharingItem item : data) {
            if (item.marked) {
                markedCount++;
            }
        }
        activity.onBtnSharingDeleteClicked(markedCount);
    }

}
