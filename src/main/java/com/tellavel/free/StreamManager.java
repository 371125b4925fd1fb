/*
 * Shows a dialog for picking one of four video players from a grid and reports the choice through
 * OnPlayerChosenListener. "Always" also saves the player id as the default-player preference,
 * while "Just Once" does not. The result is delivered only from the dismiss listener: the chosen
 * id after either button, or -1 when the dialog is closed any other way.
 */
package com.tellavel.free;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class StreamManager {

    public interface OnPlayerChosenListener
    {
        /**
         * Receives one of the player ids listed below, or -1 when the dialog closed without a
         * button choice.
         */
        void onPlayerChosen(int playerId);
    }

    private Context context;

    public StreamManager(Context context)
    {
        this.context = context;
    }

    public void choosePlayerGrid(final OnPlayerChosenListener listener)
    {
        // One-element arrays let the anonymous listeners write these values, since captured locals
        // must be effectively final.
        final boolean[] buttonClicked = {false};
        final Player[] selectedPlayer = new Player[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Choose Player");
        View alertView = View.inflate(context, R.layout.player_selector_grid_layout, null);
        final GridView gvPlayers = (GridView) alertView.findViewById(R.id.gridview_players);

        final List<Player> playerList = new ArrayList<>();
        // Ids 4 to 7 are the values stored under the default-player preference.
        playerList.add(new Player(4, "MX Player", R.drawable.ic_mx));
        playerList.add(new Player(5, "All Connect Player", R.drawable.ic_all_connect));
        playerList.add(new Player(6, "VR Player", R.drawable.ic_vr_player));
        playerList.add(new Player(7, "Vitamio Player (Internal)", R.drawable.ic_vitamio));

        final PlayerAdapter playerAdapter = new PlayerAdapter(context, playerList);

        gvPlayers.setAdapter(playerAdapter);
        gvPlayers.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gvPlayers.setSelection(0);

        gvPlayers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter tracks the checked item; both buttons read it back through
                // getCheckedPosition.
                playerAdapter.setItemChecked(i);
            }
        });

        builder
                .setView(alertView)
                .setPositiveButton("Always", null)
                .setNegativeButton("Just Once", null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnAlways = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnJustOnce = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnAlways.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int selectedPosition = playerAdapter.getCheckedPosition();
                        selectedPlayer[0] = playerList.get(selectedPosition);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.key_default_player), String.valueOf(selectedPlayer[0].getId())).apply();
                        Toast.makeText(context, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                        buttonClicked[0] = true;
                        alertDialog.dismiss();
                    }
                });

                btnJustOnce.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int selectedPosition = playerAdapter.getCheckedPosition();
                        selectedPlayer[0] = playerList.get(selectedPosition);
                        buttonClicked[0] = true;
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // Runs however the dialog closes, so the listener is called once per dismissal;
        // buttonClicked separates a button choice from a cancel.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(buttonClicked[0])
                    listener.onPlayerChosen(selectedPlayer[0].getId());
                else
                    listener.onPlayerChosen(-1);
            }
        });

        // If showing fails, the error is logged and, since the dialog never closes, the listener
        // is not called.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
