/*
 * Bottom sheet that lists each imported vmess config by its remarks and passes a tapped config,
 * with its index, to the listener the host set. The list is read from AngConfigManager each time
 * the view is built, so it shows the configs as they are at that moment.
 */
package com.brilavex.v2rayclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.v2ray.ang.dto.AngConfig;
import com.v2ray.ang.util.AngConfigManager;

import java.util.ArrayList;

public class BottomSheetFragment extends BottomSheetDialogFragment
{
    public interface ClickEvent {
        void onclick(AngConfig.VmessBean vmessBean, int position);
    }

    /**
     * Must be set before the user taps a row, because the item click handler calls it directly.
     */
    private ClickEvent clickEvent;

    public void setClickEventListener(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<AngConfig.VmessBean> servers = AngConfigManager.INSTANCE.getConfigs().getVmess();
        ArrayList<String> names = new ArrayList<>();
        for (AngConfig.VmessBean server : servers) {
            names.add(server.getRemarks());
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        // names was filled in the same order as servers, so row n maps to servers.get(n); with
        // three configs, tapping row 2 passes the third config and 2.
        listView.setOnItemClickListener((parent, view, position, id) -> clickEvent.onclick(servers.get(position), position));
        return listView;
    }
}
