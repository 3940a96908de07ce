/*
 * Shows the users a camera is shared with and its pending invitations in one list, and lets the
 * user create new invitations or delete selected entries. On first creation both kinds are loaded
 * from the "sharings" callable through NetWheel. After recreation they are restored from the saved
 * Bundle instead. Either way they fill the shared `data` list, which is sorted with ItemComparator
 * and drawn by SharingAdapter. A long press toggles an item's marked flag, and updateMenu turns
 * that into the title count, grey bars and delete action. Adding writes an invitation document,
 * builds a short dynamic link and opens a share chooser; deleting dims the marked items, removes
 * them remotely and then drops or restores them.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.BaseCameraSettings;

import unnamed.CameraEventReceiver;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import unnamed.ConfirmDialogFragment;
import unnamed.Log2;
import unnamed.OkCancelDialogListener;
import unnamed.ShapeSpec;
import unnamed.AppConfig;
import unnamed.CameraUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingActivity extends androidx.appcompat.app.AppCompatActivity implements OkCancelDialogListener {

    /**
     * Bundle keys. SERVER_LOADED is written only after server data has arrived, so a recreation
     * without it falls back to a fresh load.
     */
    private static final String SERVER_LOADED = "loaded";
    private static final String BACKUP_USERS = "backupUsers";
    private static final String BACKUP_INVITES = "backupInvites";
    private FirebaseFirestore firestore;
    private String userId;
    private String cameraId;
    private String cameraName;
    private ListView listView;
    /**
     * Backing list shared with the adapter, holding UserItem and InvitationItem objects mixed
     * together; each change is followed by notifyDataSetChanged, and after sorting all users come
     * before all invitations.
     */
    private ArrayList<SharingItem> data;
    private SharingAdapter adapter;
    private ProgressBar progressBar;
    private CameraEventReceiver toastInformator;
    private Vibrator vibrator;
    /**
     * Captured in onCreateOptionsMenu and dereferenced by updateMenu, which runs from
     * onPrepareOptionsMenu after the menu has been created.
     */
    private Menu menu;
    /**
     * True once items have come from the server or from a restored Bundle; it gates saving state
     * in onSaveInstanceState and hiding the spinner in onResume.
     */
    private boolean serverLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);

        firestore = FirebaseFirestore.getInstance();
        toastInformator = new CameraEventReceiver(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        //load layout elements and other from intent
        progressBar = findViewById(R.id.shareProgressBar);
        Intent startIntent = getIntent();
        // Extras are read without defaults, so cameraId and cameraName are null if the starting
        // intent omits them.
        cameraId = startIntent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        cameraName = startIntent.getStringExtra("cz.renrotix.securitycamera.cameraName");
        // When true, the add button is hidden below, so no invitations can be created from this
        // screen.
        boolean camIsShared = startIntent.getBooleanExtra("cz.renrotix.securitycamera.cameraIsShared", false);
        userId = AppSettings.getInstance(this).getUserId();


        //list view
        listView = findViewById(R.id.shareListView);
        // ListView shows this text by itself when the adapter is empty; showMainInfo reuses the
        // same TextView for the empty and error messages.
        listView.setEmptyView(findViewById(R.id.shareEmptyText));
        data = new ArrayList<>();
        adapter = new SharingAdapter(this, data);
        listView.setAdapter(adapter);

        //show back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //restore state
        if (savedInstanceState != null && savedInstanceState.getBoolean(SERVER_LOADED)) {
            Log2.rootTree.d("Loading data from backup");
            serverLoaded = true;
            showProgressBar(false);
            ArrayList<UserItem> backupUsers = savedInstanceState.getParcelableArrayList(BACKUP_USERS);
            // Users and invitations are kept in separate lists because each Parcelable type has
            // its own CREATOR; they are merged here and re-sorted.
            ArrayList<InvitationItem> backupInvitations = savedInstanceState.getParcelableArrayList(BACKUP_INVITES);
            data.addAll(backupUsers);
            data.addAll(backupInvitations);
            if (data.isEmpty()) {
                showMainInfo(R.string.pref_cam_no_sharing);
            } else {
                Collections.sort(data, new ItemComparator());
                dismissMainInfo();
            }
            // Triggers onPrepareOptionsMenu and updateMenu, so restored marked items bring back
            // the count title and the delete action.
            invalidateOptionsMenu();
            adapter.notifyDataSetChanged();

        } else {
            serverLoaded = false;
            showProgressBar(true);
            loadSharings();
        }




        FloatingActionButton fabAdd = findViewById(R.id.share_floating_add);
        // Shared cameras get no add action; otherwise each click runs onAddClicked.
        if (camIsShared) {
            fabAdd.hide();
        } else {
            fabAdd.show();
            fabAdd.setOnClickListener(v -> onAddClicked());
        }
        Log2.rootTree.d("Activity created");
    }


    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("Started");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the unregister call in onPause.
        toastInformator.registerReceiver();
        // Hides the progress bar on resume once the sharings have loaded, so returning from the
        // share chooser ends the spinner that onAddClicked started.
        if (serverLoaded) {
            showProgressBar(false);
        }
        Log2.rootTree.d("Resumed");
    }

    @Override
    public void onPause() {
        super.onPause();
        toastInformator.unregisterReceiver();
        Log2.rootTree.d("Paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("Stoped");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.rootTree.d("Destroyed");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without loaded data nothing is stored, so the restore branch in onCreate is skipped and
        // the list loads again.
        if (!serverLoaded) {return;}
        outState.putBoolean(SERVER_LOADED, true);
        ArrayList<UserItem> users = new ArrayList<>();
        ArrayList<InvitationItem> invites = new ArrayList<>();
        // Items are split by runtime type; the marked and deleting flags travel through the parcel
        // with them, so a selection survives rotation.
        for (SharingItem item: data) {
            if (item instanceof UserItem) {
                users.add((UserItem) item);
            }
            if (item instanceof InvitationItem) {
                invites.add((InvitationItem) item);
            }
        }
        outState.putParcelableArrayList(BACKUP_USERS, users);
        outState.putParcelableArrayList(BACKUP_INVITES, invites);
    }

    @Override
    public void onBackPressed() {
        // Back first clears any selection and finishes the activity only when nothing was marked.
        backPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mon_share_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // updateMenu uses the menu captured in onCreateOptionsMenu, not the argument.
        updateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share_delete) {
            onDeleteClick();
            return true;
        }
        else if (id == android.R.id.home) {
            backPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogOkCancelResult(int dialogId, int result) {
        switch (dialogId) {
            case 18:
                if (result == RESULT_OK) {
                    deleteConfirmed();
                }
                break;
        }
    }

    /**
     * Switches the status bar and action bar to grey while a selection is active and back to the
     * primary colors otherwise. The status bar part runs only from Lollipop, because
     * setStatusBarColor does not exist below API 21.
     */
    private void setMenuColorSelected(boolean selected) {
        int colorDark = R.color.colorPrimaryDark;
        int colorLight = R.color.colorPrimary;
        if (selected) {
            colorDark = R.color.grey_700;
            colorLight = R.color.grey_600;
        }

        //status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), colorDark));
        }

        //title background
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorLight)));
        }
    }

    /**
     * Counts marked items. With two marked the title becomes "2", delete is visible and the bars
     * turn grey; with zero the normal title and colors return and delete is hidden.
     */
    private void updateMenu() {
        int markedCount = 0;
        for (SharingItem item: data) {
            if (item.marked) {
                markedCount++;
            }
        }

        menu.findItem(R.id.action_share_delete).setVisible(markedCount > 0);
        //change title
        if (markedCount > 0) {
            setTitle(Integer.toString(markedCount));
            setMenuColorSelected(true);

        } else {
            setTitle(R.string.pref_cam_share);
            setMenuColorSelected(false);
        }
    }

    /**
     * The spinner started here is turned off by the failure paths, or by onResume after the share
     * chooser returns.
     */
    private void onAddClicked() {
        showProgressBar(true);
        // The 8-character random code is stored in the document and later embedded in the
        // invitation link.
        String invitationId = CameraUtils.getRandomString(8);
        Map<String, Object> invitationData = new HashMap<>();
        invitationData.put("invitationId", invitationId);
        invitationData.put("userId", userId);
        invitationData.put("cameraId", cameraId);
        // Firestore fills in the server time; the local item below uses the device clock instead,
        // because add() does not return the stored value.
        invitationData.put("timeStamp", FieldValue.serverTimestamp());

        firestore.collection("invitations").add(invitationData)
            .addOnSuccessListener(this, docRefence -> {
                // The item id is the Firestore document id, which deleteInvitations later uses to
                // address the document.
                InvitationItem newItem = new InvitationItem(docRefence.getId(), invitationId, new Date());
                data.add(newItem);
                Collections.sort(data, new ItemComparator());
                adapter.notifyDataSetChanged();
                dismissMainInfo();
                invalidateOptionsMenu();
                // The progress bar stays visible while the link is built and the chooser opens.
                createDynamicLink(invitationId);
            }).addOnFailureListener(this, e -> {
                Log2.rootTree.e(e, "Error storing invitation");
                showProgressBar(false);
                Snackbar.make(listView, R.string.invite_error, Snackbar.LENGTH_LONG).show();
            });
    }


    /**
     * Base of every list entry. id is a user id or an invitation document id and also serves as
     * the row view tag for findViewWithTag and findItemById, so both lookups take the first match.
     * marked means selected for deletion; deleting means a delete request is in flight.
     */
    public static class SharingItem {
        String id;
        boolean marked;
        boolean deleting;
    }

    /**
     * A pending invitation; timeStamp orders invitations newest first in ItemComparator.
     */
    public static class InvitationItem extends SharingItem implements Parcelable {
        String invitationId;
        Date timeStamp;

        InvitationItem(String docId, String invitationId, Date timeStamp) {
            this.id = docId;
            this.invitationId = invitationId;
            this.timeStamp = timeStamp;
            marked = false;
            deleting = false;
        }

        public static final Parcelable.Creator<InvitationItem> CREATOR
                = new Parcelable.Creator<InvitationItem>() {
            public InvitationItem createFromParcel(Parcel in) {
                return new InvitationItem(in);
            }

            public InvitationItem[] newArray(int size) {
                return new InvitationItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(id);
            out.writeString(invitationId);
            out.writeSerializable(timeStamp);
            out.writeInt(marked ? 1 : 0);
            out.writeInt(deleting ? 1 : 0);
        }

        /**
         * Reads in the same order writeToParcel wrote; any reordering would shift every later
         * field.
         */
        InvitationItem(Parcel in) {
            id = in.readString();
            invitationId = in.readString();
            timeStamp = (Date) in.readSerializable();
            marked = in.readInt() != 0;
            deleting = in.readInt() != 0;
        }
    }

    /**
     * A user the camera is shared with. Null displayName and photoURL become empty strings, so the
     * comparator and setItemPhoto see "" rather than null; email is kept as given.
     */
    public static class UserItem extends SharingItem implements Parcelable {
        String email;
        String displayName;
        String photoURL;

        UserItem(String userId, String email, String displayName, String photoURL) {
            this.id = userId;
            this.email = email;
            if (displayName == null) {
                this.displayName = "";
            } else {
                this.displayName = displayName;
            }
            if (photoURL == null) {
                this.photoURL = "";
            } else {
                this.photoURL = photoURL;
            }
            marked = false;
            deleting = false;
        }

        public static final Parcelable.Creator<UserItem> CREATOR
                = new Parcelable.Creator<UserItem>() {
            public UserItem createFromParcel(Parcel in) {
                return new UserItem(in);
            }

            public UserItem[] newArray(int size) {
                return new UserItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(id);
            out.writeString(email);
            out.writeString(displayName);
            out.writeString(photoURL);
            out.writeInt(marked ? 1 : 0);
            out.writeInt(deleting ? 1 : 0);
        }

        UserItem(Parcel in) {
            id = in.readString();
            email = in.readString();
            displayName = in.readString();
            photoURL = in.readString();
            marked = in.readInt() != 0;
            deleting = in.readInt() != 0;
        }
    }

    /**
     * Sends a getAllSharings request. The reply must carry a "sharings" array of users with uid
     * and email, plus optional displayName and photoURL, and an "invitations" array with id,
     * invitationId and ts. A missing required key throws JSONException and ends in
     * loadSharingsError.
     */
    private void loadSharings() {
        //use webService and get both users and invitations
        JSONObject jo = new JSONObject();
        CameraUtils.jsonPut(jo, "objType", "getAllSharings");
        CameraUtils.jsonPut(jo, "cameraId", cameraId);
        // Listener is bound to the activity, so a reply arriving after the activity stops is not
        // delivered.
        NetWheel.getInstance(this).sendToCallable("sharings", jo).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                JSONObject json = task.getResult();
                Log2.rootTree.d("Got sharing users and invitations");
                JSONArray users;
                JSONArray invites;
                try {
                    users = json.getJSONArray("sharings");
                    invites = json.getJSONArray("invitations");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        String uid = user.getString("uid");
                        String email = user.getString("email");
                        // optString yields "" when the key is absent, so the user gets empty
                        // fields instead of nulls.
                        String displayName = user.optString("displayName");
                        String photoURL = user.optString("photoURL");
                        UserItem userItem = new UserItem(uid, email, displayName, photoURL);
                        data.add(userItem);
                    }
                    for (int i = 0; i < invites.length(); i++) {
                        JSONObject invite = invites.getJSONObject(i);
                        String docId = invite.getString("id");
                        String invitId = invite.getString("invitationId");
                        // ts is read as epoch milliseconds; for example 0 becomes midnight, 1
                        // January 1970 UTC.
                        long ts = invite.getLong("ts");
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(ts);
                        Date timestamp = cal.getTime();
                        InvitationItem inIt = new InvitationItem(docId, invitId, timestamp);
                        data.add(inIt);
                    }
                    loadSharingsDone();
                } catch (JSONException e) {
                    loadSharingsError(e.getMessage());
                }
            } else {
                String err = CameraUtils.getErrorMessage(task);
                loadSharingsError(err);
            }
        });
    }



    /**
     * Marks the data as loaded and shows either the empty message or the sorted list, then
     * refreshes the menu, the rows and the spinner.
     */
    private void loadSharingsDone() {
        Log2.rootTree.d("Loading sharings done, items %s", data.size());
        serverLoaded = true;
        if (data.isEmpty()) {
            showMainInfo(R.string.pref_cam_no_sharing);
        } else {
            Collections.sort(data, new ItemComparator());
            dismissMainInfo();
        }
        invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
        showProgressBar(false);
    }

    /**
     * serverLoaded stays false, so nothing is saved on rotation and a recreated activity loads
     * again; the error text replaces the list.
     */
    private void loadSharingsError(String errMsg) {
        Log2.rootTree.e("Error getting sharing users/invitations: %s", errMsg);
        showMainInfo(R.string.server_error_connect_failed);
        showProgressBar(false);
    }

    /**
     * The tag set in getView gives the item id. Only the photo is redrawn here to show or hide the
     * checkmark; the background follows on touch-up, when the touch listener calls
     * setItemBackground with the new flag.
     */
    private void onItemLongClick(View itemView) {
        vibrateLongPress();
        String itemId = (String) itemView.getTag();
        SharingItem item = findItemById(itemId);
        if (item == null) {return;}
        item.marked = !item.marked;
        setItemPhoto(itemView, item);
        invalidateOptionsMenu();
    }


    /**
     * Linear scan returning the first item with that id, or null if it has already been removed
     * from the list.
     */
    private SharingItem findItemById(String itemId) {
        for (SharingItem item: data) {
            if (item.id.equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unmarks every item, redrawing only rows currently on screen; off-screen rows pick up the
     * cleared flag when getView rebinds them.
     */
    private void backPressed() {
        Log2.rootTree.d("Back pressed");
        boolean oneMarked = false;
        for (SharingItem item : data) {
            if (item.marked) {
                oneMarked = true;
                item.marked = false;
                View viewToChange = listView.findViewWithTag(item.id);
                if (viewToChange != null) {
                    setItemBackground(viewToChange, item);
                    setItemPhoto(viewToChange, item);
                }
            }
        }
        if (oneMarked) {
            // Re-runs updateMenu, which restores the normal title, colors and hidden delete
            // action.
            supportInvalidateOptionsMenu();
        } else {
            finish();
        }
    }

    /**
     * The marked count is formatted into the confirmation text; the answer comes back through
     * onDialogOkCancelResult.
     */
    private void onDeleteClick() {
        Log2.rootTree.d("Clicked to delete sharing");
        //get how much marked
        int markedCount = 0;
        for (SharingItem item: data) {
            if (item.marked) {
                markedCount++;
            }
        }
        ConfirmDialogFragment cd = ConfirmDialogFragment.newInstance(18, null,getString(R.string.sharing_confirm_delete, markedCount));
        cd.show(getSupportFragmentManager(), "MON_DIALOG_DELETE_SHARE");
    }

    /**
     * Items stay in the list, dimmed, until the reply arrives. If any user is selected, a single
     * server call removes users and invitations together; otherwise invitations go straight to a
     * Firestore batch. For example, 1 user and 2 invitations make one server call carrying both
     * arrays, while 0 users and 2 invitations make a batch of two deletes.
     */
    private void deleteConfirmed() {
        showProgressBar(true);
        ArrayList<String> invitationIds = new ArrayList<>();
        ArrayList<String> userIds = new ArrayList<>();
        for (int i = data.size() - 1; i >= 0; i--) {
            SharingItem item = data.get(i);
            if (item.marked) {
                if (item instanceof UserItem) {
                    userIds.add(item.id);
                } else {
                    invitationIds.add(item.id);
                }
                // This flag dims the row through setItemBackground and is what deletingDone
                // removes and deletingError clears.
                item.deleting = true;
                View viewToChange = listView.findViewWithTag(item.id);
                if (viewToChange != null) {
                    setItemBackground(viewToChange, item);
                }
            }
        }
        if (userIds.size() > 0) {
            deleteUsersAndInvites(userIds, invitationIds);
        } else {
            deleteInvitations(invitationIds);
        }
    }

    /**
     * The batch commits atomically, so either every listed invitation document is gone and all
     * deleting items are dropped, or none are and all are restored.
     */
    private void deleteInvitations(ArrayList<String> invitationIds) {
        WriteBatch batch = firestore.batch();
        for (String docId: invitationIds) {
            batch.delete(firestore.collection("invitations").document(docId));
        }
        batch.commit().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log2.rootTree.d("Invitations deleted");
                deletingDone();
            } else {
                Log2.rootTree.e(task.getException(), "Error deleting invitation");
                deletingError();
            }
        });
    }

    /**
     * Both id lists are sent as JSON arrays in one removeSharings request, so the server removes
     * users and invitations in the same call.
     */
    private void deleteUsersAndInvites(ArrayList<String> userIds, ArrayList<String> invitationIds) {
        JSONArray uidArray = new JSONArray(userIds);
        JSONArray invitArray = new JSONArray(invitationIds);
        JSONObject jo = new JSONObject();
        CameraUtils.jsonPut(jo, "objType", "removeSharings");
        CameraUtils.jsonPut(jo, "cameraId", cameraId);
        CameraUtils.jsonPut(jo, "userIds", uidArray);
        CameraUtils.jsonPut(jo, "invitationIds", invitArray);
        Log2.rootTree.d("Deleting " + userIds.size() + " users and " + invitationIds.size() + " invitations from server");
        NetWheel.getInstance(this).sendToCallable("sharings", jo).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                Log2.rootTree.d("Users deleted from sharings");
                deletingDone();
            } else {
                String err = CameraUtils.getErrorMessage(task);
                Log2.rootTree.e("Error deleting users from sharing %s", err);
                deletingError();
            }
        });
    }

    /**
     * Walks backwards so removing index i leaves the lower, still-unvisited indices unchanged.
     */
    private void deletingDone() {
        for (int i = data.size() - 1; i >= 0; i--) {
            SharingItem item = data.get(i);
            if (item.deleting) {
                data.remove(i);
            }
        }
        if (data.isEmpty()) {
            showMainInfo(R.string.pref_cam_no_sharing);
        } else {
            Collections.sort(data, new ItemComparator());
        }
        invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
        showProgressBar(false);
    }

    /**
     * Clears deleting so rows return to full opacity; marked stays set, so the selection remains
     * for another attempt.
     */
    private void deletingError() {
        for (SharingItem item: data) {
            if(item.deleting) {
                item.deleting = false;
                View viewToChange = listView.findViewWithTag(item.id);
                if (viewToChange != null) {
                    setItemBackground(viewToChange, item);
                }
            }
        }
        showProgressBar(false);
        invalidateOptionsMenu();
        Snackbar.make(listView, R.string.sharing_delete_error, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Plain-text ACTION_SEND shown through a chooser; the body formats the camera name and the
     * short link into the invite text.
     */
    private void sendInvitation(Uri dynamicLinkUri)
    {
        Log2.rootTree.d("Starting flow for selecting friends to invite, link: %s", dynamicLinkUri);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text_sharing, cameraName, dynamicLinkUri));
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.invite_title)));
    }

    /**
     * Builds a long link carrying the invitation code in its c parameter, adds the domain prefix,
     * the minimum app version and a social preview title and image, then asks Firebase for a short
     * link. The share sheet opens only when that call succeeds with a result.
     */
    private void createDynamicLink(String invitationId) {
        DynamicLink.Builder dinkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        dinkBuilder.setLink(Uri.parse("https://invites.example/invite/?c=" + invitationId));
        dinkBuilder.setDomainUriPrefix("https://links.example");
        DynamicLink.AndroidParameters.Builder androidParameters = new DynamicLink.AndroidParameters.Builder();
        androidParameters.setMinimumVersion(62);
        dinkBuilder.setAndroidParameters(androidParameters.build());
        DynamicLink.SocialMetaTagParameters.Builder dinkBuilderParams = new DynamicLink.SocialMetaTagParameters.Builder();
        dinkBuilderParams.setTitle(getString(R.string.app_name));
        Uri imgUri = Uri.parse("https://invites.example/mainicon_invites.png");
        dinkBuilderParams.setImageUrl(imgUri);
        dinkBuilder.setSocialMetaTagParameters(dinkBuilderParams.build());
        dinkBuilder.buildShortDynamicLink().addOnCompleteListener(this, (task) -> {
            if (task.isSuccessful() && task.getResult() != null) {
                sendInvitation(task.getResult().getShortLink());
            } else {
                //dynamic link creation failed
                showProgressBar(false);
                Snackbar.make(listView, R.string.invite_error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each bind rewrites the photo, text lines, background, tag and listeners, because recycled
     * rows still carry the previous item's state.
     */
    public class SharingAdapter extends ArrayAdapter<SharingItem> {
        private Context context;

        SharingAdapter(Context context, ArrayList<SharingItem> data) {
            super(context, 0, data);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SharingItem item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.box_sharing, parent, false);
            }
            if (item == null) {
                return convertView;
            }
            setItemPhoto(convertView, item);
            setItemLines(convertView, item);
            setItemBackground(convertView, item);
            convertView.setTag(item.id);
            // Returning false lets the long-click listener still fire. Down paints the pressed
            // grey, and up or cancel restores the color for the item's current marked state.
            convertView.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_d));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setItemBackground(v, item);
                        break;
                }
                return false;
            });

            convertView.setOnLongClickListener(v -> {
                onItemLongClick(v);
                return true;
            });

            return convertView;

        }
    }

    /**
     * Picks one of three looks: a checkmark for marked items, the photo or a letter avatar for
     * users, and an hourglass for invitations. Padding and background are set in every branch
     * because recycled views can arrive from a different state.
     */
    private void setItemPhoto(View view, SharingItem item) {
        final ImageView imageView = view.findViewById(R.id.box_sharing_img);
        int selectedPadding = getResources().getDimensionPixelSize(R.dimen.activity_standard_05_margin);

        if (item.marked) {
            imageView.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
            imageView.setImageResource(R.drawable.ic_mark_white_svg);
            imageView.setBackgroundResource(R.drawable.bck_share_marked);

        } else if (item instanceof UserItem) {
            final UserItem userItem = (UserItem) item;
            imageView.setBackground(null);
            imageView.setPadding(0, 0, 0, 0);
            if (userItem.photoURL != null && !userItem.photoURL.isEmpty()) {
                Glide.with(this)
                        .load(userItem.photoURL)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object m, Target<Drawable> target, boolean b) {
                                setImageLetter(userItem, imageView);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable dr, Object m, Target<Drawable> target, DataSource d, boolean b) {
                                // Returning false lets Glide place the loaded image into the view
                                // as usual.
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                setImageLetter(userItem, imageView);
            }
        } else {
            imageView.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
            imageView.setBackgroundResource(R.drawable.bck_share_empty);
            imageView.setImageResource(R.drawable.ic_hourglass_empty_svg);
        }
    }

    private void setItemLines(View view, SharingItem item) {
        TextView textLine1 = view.findViewById(R.id.box_sharing_line1);
        TextView textLine2 = view.findViewById(R.id.box_sharing_line2);
        if (item instanceof UserItem) {
            UserItem userItem = (UserItem) item;
            textLine1.setText(userItem.displayName);
            textLine2.setText(userItem.email);
        } else {
            InvitationItem invitationItem = (InvitationItem) item;
            textLine1.setText(getString(R.string.sharing_invitation_id, invitationItem.id));
            // Second line is the invitation's age formatted from timeStamp.
            textLine2.setText(CameraUtils.getBeforeSentence(this, invitationItem.timeStamp, 0));
        }
    }

    /**
     * Marked rows get grey_e and others white; rows being deleted are drawn at 0.3 alpha.
     */
    private void setItemBackground(View view, SharingItem item) {
        int bgColor = R.color.white;
        if (item.marked) {
            bgColor = R.color.grey_e;
        }
        view.setBackgroundColor(ContextCompat.getColor(this, bgColor));
        view.setAlpha(item.deleting ? 0.3f : 1.0f);
    }

    /**
     * Orders all users before invitations. Users sort by display name, falling back to email when
     * it is empty, ignoring case; invitations sort newest first. For example, "bob" and "Alice"
     * give Alice first, and invitations at 1000 ms and 2000 ms give the 2000 one first.
     */
    public class ItemComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof UserItem && o2 instanceof  InvitationItem) {
                return -1;
            }
            if (o1 instanceof InvitationItem && o2 instanceof UserItem) {
                return 1;
            }
            if (o1 instanceof UserItem) {
                String name1 = ((UserItem) o1).displayName;
                if (name1 == null || name1.isEmpty()) {
                    name1 = ((UserItem) o1).email;
                }
                String name2 = ((UserItem) o2).displayName;
                if (name2 == null || name2.isEmpty()) {
                    name2 = ((UserItem) o2).email;
                }
                return name1.compareToIgnoreCase(name2);
            }
            if (o1 instanceof InvitationItem) {
                long date1 = ((InvitationItem) o1).timeStamp.getTime();
                long date2 = ((InvitationItem) o2).timeStamp.getTime();
                if (date1 == date2) {
                    return 0;
                }
                if (date1 > date2) {
                    //invitation created later
                    return -1;
                }

            }
            // Reached when the first invitation is older than the second, placing it after.
            return 1;
        }
    }

    /**
     * VibrationEffect exists only from API 26; older devices use the long-duration overload with
     * the same configured length.
     */
    private void vibrateLongPress() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(AppConfig.getInstance().VIBRATION_LONG_PRESS(), VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(AppConfig.getInstance().VIBRATION_LONG_PRESS());
        }
    }

    /**
     * Draws the first character of the display name, else the email, else "#". The color is
     * indexed by the id's hash, so a user keeps the same color; a hash of -7 with five colors
     * picks index 2.
     */
    private void setImageLetter(UserItem userItem, ImageView view) {
        String letter = "#";
        if (userItem.displayName != null && !userItem.displayName.isEmpty()) {
            letter = userItem.displayName;
        } else if (userItem.email != null && !userItem.email.isEmpty()) {
            letter = userItem.email;
        }
        int colorInt = Math.abs(userItem.id.hashCode()) % ShapeSpec.MATERIAL_COLORS.length;
        int color = ShapeSpec.MATERIAL_COLORS[colorInt];
        view.setImageDrawable(ShapeSpec.builder()
                .beginConfig()
                .bold()
                .endConfig()
                .buildRound(letter.substring(0, 1), color));
    }

    /**
     * INVISIBLE rather than GONE, so the layout does not shift when the spinner toggles.
     */
    private void showProgressBar(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Hides the list and shows the given message in the shared empty TextView; used for both the
     * no-sharing and the connection-error cases.
     */
    private void showMainInfo(int strRes) {
        listView.setVisibility(View.INVISIBLE);
        TextView text = findViewById(R.id.shareEmptyText);
        text.setText(strRes);
        text.setVisibility(View.VISIBLE);
    }

    private void dismissMainInfo() {
        TextView text = findViewById(R.id.shareEmptyText);
        text.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

}
