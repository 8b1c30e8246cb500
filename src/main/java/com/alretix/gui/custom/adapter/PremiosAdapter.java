/*
 * Fills a ListView with rows that each show a message and a date, taken from PremiosItemAdapter
 * items. The text views are cached in each row view's tag, so recycled rows skip the lookup.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.alretix.gui.R;

import java.util.List;

public class PremiosAdapter extends BaseAdapter {
    private List<PremiosItemAdapter> items;
    private Context context;

    public PremiosAdapter(Context context, List<PremiosItemAdapter> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView draws nothing instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PremiosItemAdapterVH holder = null;
        // A fresh row is inflated and its two text views are stored as the tag. A recycled row
        // reuses that tag.
        if(convertView == null){
            convertView = View.inflate(context, R.layout.item_premios, null);
            holder = new PremiosItemAdapterVH();
            holder.tvMensaje = convertView.findViewById(R.id.tv_item_premios_mensaje);
            holder.tvFecha = convertView.findViewById(R.id.tv_item_premios_fecha);
            convertView.setTag(holder);
        }else{
            holder = (PremiosItemAdapterVH) convertView.getTag();
        }
        // Both fields are written on every call because a recycled row still holds the previous
        // item's text.
        PremiosItemAdapter pia = items.get(position);
        holder.tvMensaje.setText(pia.getMensaje());
        holder.tvFecha.setText(pia.getFecha());
        return convertView;
    }

    private static class PremiosItemAdapterVH{
        AppCompatTextView tvMensaje, tvFecha;
    }

    /**
     * Holds one row's text. Both fields stay null until their setters are called.
     */
    public static class PremiosItemAdapter{
        private String mensaje, fecha;

        public PremiosItemAdapter() {
        }

        public String getMensaje() {
            return mensaje;
        }

        public void setMensaje(String mensaje) {
            this.mensaje = mensaje;
        }

        public String getFecha() {
            return fecha;
        }

        public void setFecha(String fecha) {
            this.fecha = fecha;
        }
    }

}
