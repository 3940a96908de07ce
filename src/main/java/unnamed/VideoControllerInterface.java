/*
 * Binder-style IInterface that declares video and ad controls: volume and mute, play and pause,
 * loading an ad by id with request info, and setters for listeners, ids and ad size. Only the
 * first nine methods declare RemoteException, so callers must handle it only for those.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzblr;
import com.google.android.gms.internal.ads.zzbox;

import java.util.List;

public interface VideoControllerInterface extends IInterface {
  public float getVolume() throws RemoteException;
  public boolean isMuted() throws RemoteException;
  public void play() throws RemoteException;
  public void loadAd(String id, AdRequestInfo r) throws RemoteException;
  public List getAvailableAdInfo() throws RemoteException;
  public void setAdSizeParcel(zzbox s) throws RemoteException;
  public void setAdListener(zzblr listener) throws RemoteException;
  public void setVideoListener(VideoPlaybackListener listener) throws RemoteException;
  public void setUserId(String u) throws RemoteException;
  public void setCustomId(String c);
  public void pause();
  public void initialize(AdRequestInfo info, String c);
  public void setPlaybackListener(PlaybackListener p);
  public void setVolume(float v);
  public void setMuted(boolean m);
  public void setCustomControls(boolean c);
  public String getAdUnitId();
  public void setAdUnitId(String id);
}
