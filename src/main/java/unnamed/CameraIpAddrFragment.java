/*
 * Shows the camera's stream addresses (two HLS URLs and an RTSP URL built from its IPv4 address)
 * with a help link, and lets the user copy each URL. onViewCreated fetches the activity-scoped
 * CameraViewModel, fills the TextViews and wires each copy icon to its TextView. onStart then sets
 * the activity's app bar title. Both stop early when the view model reports missing data.
 */
package unnamed;

import androidx.lifecycle.ViewModelProvider;

import cz.renrotix.securitycamera.R;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

public class CameraIpAddrFragment extends Fragment {

    /**
     * Set in onViewCreated, which the fragment lifecycle runs before onStart, so onStart can read
     * it.
     */
    private CameraViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cam_pref_ip_addr, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // With missing data the app bar title is left unchanged.
        if (viewModel.isMissingData()) return;

        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        activity.setTopAppBarDefault(R.string.pref_cam_ip_addr_title);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Scoping to the activity returns the same CameraViewModel instance that the activity and
        // its other fragments get.
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        if (viewModel.isMissingData()) {
            // Returning here leaves the inflated layout's texts as they are and sets no copy
            // listeners.
            return;
        }

        String ip = viewModel.getCameraData().getIpv4();

        TextView hls1Tv = view.findViewById(R.id.pref_cam_ip_hls1);
        hls1Tv.setText("http://" + ip + ":" + HttpServer.HTTP_PORT + "/hls/live.m3u8");

        TextView hls2Tv = view.findViewById(R.id.pref_cam_ip_hls2);
        // Same as above, but the path contains the literal segments username and password.
        hls2Tv.setText("http://" + ip + ":" + HttpServer.HTTP_PORT + "/hls/username/password/live.m3u8");

        TextView rtspTv = view.findViewById(R.id.pref_cam_ip_rtsp);
        rtspTv.setText("rtsp://" + ip + ":" + RtspServer.RTSP_PORT);

        TextView addrIpv6Tv = view.findViewById(R.id.pref_cam_ip_addr6);
        String ipv6Text = getString(R.string.pref_cam_ip_addr6) +
                " <a href=\"https://help-site.example/help/ip-address.html#hlsvsrtsp\">" +
                getString(R.string.pref_cam_ip_addr7) + "</a>";
        // The text is parsed as HTML so the anchor becomes a link, and the movement method below
        // makes it respond to taps.
        addrIpv6Tv.setText(CameraUtils.textFromHtml(ipv6Text));
        addrIpv6Tv.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView copyHls1Iv = view.findViewById(R.id.pref_cam_copy_hls1);
        // Each icon copies whatever its paired TextView currently shows.
        copyHls1Iv.setOnClickListener(v -> onCopyHls1Click(hls1Tv, v));

        ImageView copyHls2Iv = view.findViewById(R.id.pref_cam_copy_hls2);
        copyHls2Iv.setOnClickListener(v -> onCopyHls2Click(hls2Tv, v));

        ImageView copyRtspIv = view.findViewById(R.id.pref_cam_copy_rtsp);
        copyRtspIv.setOnClickListener(v -> onCopyRtspClick(rtspTv, v));
    }

    private void onCopyHls1Click(TextView hls1Tv, View v) {
        copyToClipboard(hls1Tv.getText());
    }

    private void onCopyHls2Click(TextView hls2Tv, View v) {
        copyToClipboard(hls2Tv.getText());
    }

    private void onCopyRtspClick(TextView rtspTv, View v) {
        copyToClipboard(rtspTv.getText());
    }

    private void copyToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager)
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, in which case nothing is copied and no toast is shown.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            // The toast appears only on API level 30 and below; newer levels get no confirmation
            // from this code.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                Toast.makeText(requireContext(), R.string.copied, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
