/*
 * Keeps scanned devices in order of first sighting and tells the RecyclerView exactly which row
 * changed.
 */
package com.solbevia.scan

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solbevia.R

/** The scan's rows: one per device, updated in place as its advertisements repeat. */
class BleDeviceAdapter(
    private val onDeviceClick: (ScannedDevice) -> Unit
) : RecyclerView.Adapter<BleDeviceAdapter.ViewHolder>() {

    private val devices = mutableListOf<ScannedDevice>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.deviceName)
        val address: TextView = view.findViewById(R.id.deviceAddress)
        val rssi: TextView = view.findViewById(R.id.deviceRssi)
    }

    fun addOrUpdate(device: BluetoothDevice, name: String?, rssi: Int) {
        // Linear search; BluetoothDevice equality compares addresses, so a repeat advertisement
        // finds its row.
        val index = devices.indexOfFirst { it.device == device }
        if (index < 0) {
            devices.add(ScannedDevice(device, name, rssi))
            // The new device sits at size - 1.
            notifyItemInserted(devices.size - 1)
        } else {
            // For a device at index 2 reporting -60, that row's name and rssi are replaced and
            // only row 2 is redrawn.
            devices[index].name = name
            devices[index].rssi = rssi
            notifyItemChanged(index)
        }
    }

    fun clear() {
        devices.clear()
        // Every row is gone, so no finer notification applies.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        val context = holder.itemView.context
        // A null advertised name shows as the unknown_device text.
        holder.name.text = device.name ?: context.getString(R.string.unknown_device)
        holder.address.text = device.device.address
        holder.rssi.text = context.getString(R.string.rssi_value, device.rssi)
        // The captured ScannedDevice is updated in place, so a click sees its latest name and
        // rssi.
        holder.itemView.setOnClickListener { onDeviceClick(device) }
    }
}
