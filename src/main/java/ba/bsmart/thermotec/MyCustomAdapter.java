/*
 * Adapter that lists the user's devices, starting from a snapshot of BocaStatic.userAccount's
 * device list. setmData replaces the backing list but does not refresh the view, so callers follow
 * it with notifyDataSetChanged. addItem appends and refreshes by itself. Rows for Thermotec
 * devices are built by a ThermotecController, and other device types get the given convertView
 * back as is.
 */
package ba.bsmart.thermotec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ba.bsmart.thermotec.Controllers.ThermotecController;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

import java.util.List;

public class MyCustomAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Device> mData;

    public void setmData(List<Device> mData) {
        this.mData = mData;
    }

    public MyCustomAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getDeviceList returns a new list, so later changes to the account's map appear here only
        // after setmData.
        mData = BocaStatic.userAccount.getDeviceList();
    }

    public void addItem(Device device)
    {
        mData.add(device);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Device getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Device device = getItem(position);
        if(device instanceof Thermotec) {
            convertView = new ThermotecController((Thermotec) device, parent.getContext()).populateConvertView(convertView, mInflater);
        }
        return convertView;
    }
}
