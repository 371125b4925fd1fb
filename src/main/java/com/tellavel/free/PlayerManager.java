package com.tellavel.free;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class PlayerManager {


    /**
     * Play online stream using external player  XMTVPlayer
     *
     * @param Title     title of the channel
     * @param uri       Uri of the stream
     * @param userAgent userAgent of stream source
     */
    public static void XMTVPlayerPlayUri(Context context, String Title, String uri, String userAgent) {
        Bundle extras = new Bundle();
        extras.putString("path", uri + " user-agent=" + userAgent);
        extras.putString("name", Title);

        Intent intent = new Intent();
        intent.setClassName("com.xmtvplayer.watch.live.streams", "org.zeipel.videoplayer.XMTVPlayer");
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Checks if XMTVPlayer is installed on user's device
     *
     * @return boolean true if XMTVPlayer exists in user's device, false otherwise
     */
    public static boolean isXMTVPlayerAvailable(Context context) {
        return isPackageInstalled(context, "com.xmtvplayer.watch.live.streams");
    }

    /**
     * Shows dialog for installing XMTVPlayer
     */
    public static void installXMTV(final Context context) {
        String message = "To play this stream you need XMTV, press OK to start downloading";
        String title = "Information";

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent.setData(Uri.parse("http://download.xmtvplayer.com:8080/apk/xmtvplayer.apk"));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(R.drawable.ic_info_black_24dp)
                .show();
    }

    /**
     * Checks if MX player is installed in user's device
     *
     * @return boolean true if MX or MX Pro is installed in user's device, false otherwise
     */
    public static boolean isMXPlayerAvailable(Context context) {
        return isPackageInstalled(context, "com.mxtech.videoplayer.pro")
                || isPackageInstalled(context, "com.mxtech.videoplayer.ad");
    }

    /**
     * @return the package name of MX player, if user has installed MX Pro, pro package name will be returned
     * (This method doesn't check if MX player is installed in user's device, if not installed then the package pro/ad
     * won't exist and starting activity with that package will throw ActivityNotFoundException)
     */
    public static String getMXPlayerPackage(Context context) {
        if (isPackageInstalled(context, "com.mxtech.videoplayer.pro"))
            return "com.mxtech.videoplayer.pro";
        else
            return "com.mxtech.videoplayer.ad";
    }

    /**
     * Play online stream using external player  MX PLayer
     *
     * @param streamUri url of the stream
     * @param title     title of the channel
     */
    public static void MXPlayerPlayUri(Context context, String title, String streamUri, String userAgent) {
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putBoolean("secure_uri", true);

        extras.putInt("position", 0);  // position if the media should be resumed from
        extras.putInt("video_zoom", 0);
        extras.putBoolean("sticky", false);
        extras.putStringArray("headers", new String[]{"User-Agent", userAgent});

        Intent mX = new Intent(Intent.ACTION_VIEW);
        mX.putExtras(extras);
        mX.setDataAndType(Uri.parse(streamUri), "video/*");
        mX.setPackage(getMXPlayerPackage(context));
        context.startActivity(mX);
    }

    /**
     * Checks if VLC player is installed on user's device
     *
     * @return boolean true if VLC is installed in user's device, false otherwise
     */
    public static boolean isVLCPlayerAvailable(Context context) {
        return isPackageInstalled(context, "org.videolan.vlc");
    }

    /**
     * Play online stream using external player  VLC Player
     *
     * @param streamUri url of the stream
     * @param title     title of the channel
     */
    public static void VLCPlayerPlayUri(Context context, String title, String streamUri) {
        Bundle extras = new Bundle();
        extras.putString("title", title);

        Intent vlc = new Intent(Intent.ACTION_VIEW);
        vlc.putExtras(extras);
        vlc.setDataAndType(Uri.parse(streamUri), "video/*");
        vlc.setPackage("org.videolan.vlc");

        context.startActivity(vlc);
    }

    // Displays dialog for MX Player installation dialog
    public static void installMXPlayer(Context context) {
        String message = "MX Player is not installed. We recommend you to install it. " +
                "BUT if you do not want to use MX player then you can " +
                "select any other player. If you face issues such as" +
                " no video/audio, continuous buffering etc then please try " +
                "MX or VLC player.";

        showPlayerInstallDialog(context, message, "com.mxtech.videoplayer.ad");
    }

    // Displays dialog for VLC Player installation dialog
    public static void installVLC(Context context) {
        String message = "VLC Player is not installed. We recommend you to install it. " +
                "BUT if you do not want to use VLC player then you can " +
                "select any other player. If you face issues such as" +
                " no video/audio, continuous buffering etc then please try " +
                "MX or VLC player.";

        showPlayerInstallDialog(context, message, "org.videolan.vlc");
    }

    public static void xtremePlayerPlayUri(Context context, String Title, String uri) {
        Intent xtreme = new Intent();
        xtreme.setPackage("com.xtremeplayer");
        xtreme.setAction(Intent.ACTION_VIEW);
        xtreme.setDataAndType(Uri.parse(uri), "application/x-mpegURL");
        context.startActivity(xtreme);
    }

    public static boolean isXtremePlayerAvailable(Context context) {
        return isPackageInstalled(context, "com.xtremeplayer");
    }

    public static void installXtreme(Context context) {
        String message = "Xtreme Player is not installed. Either install it by clicking on the install button below or choose another player.";
        showPlayerInstallDialog(context, message, "com.xtremeplayer");
    }

    public static void vrPlayerPlayUri(Context context, String Title, String uri) {
        Intent vr = new Intent();
        vr.setPackage("com.abg.VRVideoPlayer");
        vr.setAction(Intent.ACTION_VIEW);
        vr.setDataAndType(Uri.parse(uri), "video/*");
        context.startActivity(vr);
    }

    public static boolean isVrPlayerAvailable(Context context) {
        return isPackageInstalled(context, "com.abg.VRVideoPlayer");
    }

    public static void installVrPlayer(Context context) {
        String message = "VR Video Player is not installed. Either install it by clicking on the install button below or choose another player.";
        showPlayerInstallDialog(context, message, "com.abg.VRVideoPlayer");
    }

    public static void allConnectPlayerPlayUri(Context context, String Title, String uri) {
        Intent allConnect = new Intent();
        allConnect.setPackage("com.tuxera.streambels");
        allConnect.setAction(Intent.ACTION_VIEW);
        allConnect.setDataAndType(Uri.parse(uri), "video/*");
        context.startActivity(allConnect);
    }

    public static boolean isAllConnectPlayerAvailable(Context context) {
        return isPackageInstalled(context, "com.tuxera.streambels");
    }

    public static void installAllConnectPlayer(Context context) {
        String message = "All Connect Player is not installed. Either install it by clicking on the install button below or choose another player.";
        showPlayerInstallDialog(context, message, "com.tuxera.streambels");
    }

    static void VitamioPlayerPlayUri(Context context, String title, String uri, String userAgent) {
        Intent i = new Intent(context, VitamioActivity.class);
        i.putExtra("path", uri);
        i.putExtra("title", title);
        i.putExtra("user-agent", userAgent);
        context.startActivity(i);
    }

    /* Utilities methods */

    // Shows alert dialog for player installation process
    private static void showPlayerInstallDialog(final Context context, final String message,
                                                final String packageName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Important");
        builder.setMessage(message);
        // On pressing Install button
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent goToMarket = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName));
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.openSettings(context);
            }

        });
        builder.show();
    }

    /**
     * Checks if a package is installed on device, if yes returns true, otherwise false
     *
     * @param pack a package name e.g. org.videolan.*  (VLC player)
     * @return boolean true if installed, false otherwise
     */
    private static boolean isPackageInstalled(Context context, String pack) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(pack, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
