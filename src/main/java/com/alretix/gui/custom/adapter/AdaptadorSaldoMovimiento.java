/*
 * Fills a RecyclerView with account movement rows. Each row shows a description, a date and time,
 * a signed and coloured amount, a number, a duration, an icon and a marker, all chosen from the
 * item's numeric type code. An expandable details panel also belongs to each row. The holder keeps
 * its text and image views in fixed index order, and the bind helpers address them by index. The
 * expanded state lives in each item's flagExtra, so it follows the data rather than the recycled
 * view. The Context that binding needs for colours and drawables is taken from the parent in
 * onCreateViewHolder.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.core.model.beans.salidas.Movimiento;
import com.alretix.gui.R;
import com.alretix.util.AppUtil;
import com.alretix.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdaptadorSaldoMovimiento extends RecyclerView.Adapter<AdaptadorSaldoMovimiento.SaldoMovimientoViewHolder> {

    /**
     * This pattern is handed to AppUtil.formatoSaldoPersonalizado for every amount. It has a
     * grouping separator and three fixed decimal places.
     */
    private static final String FORMATO_SALDO = "##,##0.000";
    private List<Movimiento> movimientos;
    /**
     * Layout inflated for every row. It must contain every view id that SaldoMovimientoViewHolder
     * looks up.
     */
    private int resId;
    /**
     * Set in onCreateViewHolder, which always runs before any bind, and then used by the bind
     * helpers to resolve colours and drawables.
     */
    private Context contx;

    public AdaptadorSaldoMovimiento(List<Movimiento> movimientos, int resId) {
        this.movimientos = movimientos;
        this.resId = resId;
    }

    /**
     * Reemplaza los elementos del DataSet por los elementos pasados.
     *
     * @param movimientos los nuevos elementos para el DataSet.
     */
    public void setupMovimientos(List<Movimiento> movimientos) {
        this.movimientos.clear();
        this.movimientos.addAll(movimientos);
    }

    @NonNull
    @Override
    public SaldoMovimientoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        contx = parent.getContext();
        View layoutView = LayoutInflater.from(contx).inflate(resId, parent, false);
        return new SaldoMovimientoViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull SaldoMovimientoViewHolder holder, int position) {
        Movimiento movimiento = movimientos.get(position);
        cargarDescripcion(movimiento, holder);
        cargarFechaHora(movimiento, holder);
        cargarMonto(movimiento, holder);
        cargarDetalleNumero(movimiento, holder);
        cargarDuracion(movimiento, holder);
        mostrarDetalleIcono(movimiento,holder);
        mostrarMarcador(movimiento,holder);
        mostrarContenedorDetalles(movimiento, holder);
    }

    private void cargarDuracion(Movimiento movimiento, SaldoMovimientoViewHolder holder) {
        boolean mostrarDuracion = false;
        // Duration shows only for types 8, 2 and 9 and only when it is above zero. Otherwise the
        // text view is cleared.
        if (movimiento.getTipo() == 8) { //Llamada realizada
            mostrarDuracion = true;
        } else if (movimiento.getTipo() == 2) {
            mostrarDuracion = true;
        } else if (movimiento.getTipo() == 9) {
            mostrarDuracion = true;
        }
        if (mostrarDuracion && movimiento.getDuracion() > 0) {
            // The value is read as milliseconds and shown as total minutes and the remaining
            // seconds.
            long segundosTotales = movimiento.getDuracion() / 1000;
            // For example, 125000 becomes 125 seconds and is shown as "2m 5s".
            String duracion = String.format("%1$sm %2$ss", segundosTotales / 60, segundosTotales % 60).toLowerCase();
            holder.textos.get(4).setText(duracion);
        } else {
            holder.textos.get(4).setText("");
        }
    }

    /**
     * Reading the flag from the item keeps a row expanded or collapsed correctly after its view is
     * recycled.
     */
    private void mostrarContenedorDetalles(Movimiento movimiento, SaldoMovimientoViewHolder holder) {
        holder.contenedorDetalles.setVisibility(movimiento.isFlagExtra() ? View.VISIBLE : View.GONE);
    }

    /**
     * The marker shows only for type codes 2, 3, 8, 9 and 4. INVISIBLE keeps its space so the rows
     * stay aligned. The drawable is still set for hidden markers, and it is green for types 1, 3,
     * 14 and 6.
     */
    private void mostrarMarcador(Movimiento movimiento, SaldoMovimientoViewHolder holder) {
        boolean mostrarMarcador = false;
        if (movimiento.getTipo() == 2) {
            mostrarMarcador = true;
        } else if (movimiento.getTipo() == 3) {
            mostrarMarcador = true;
        } else if (movimiento.getTipo() == 8) {
            mostrarMarcador = true;
        } else if (movimiento.getTipo() == 9) {
            mostrarMarcador = true;
        } else if (movimiento.getTipo() == 4) {
            mostrarMarcador = true;
        }

        holder.imagenes.get(1).setVisibility(mostrarMarcador ? View.VISIBLE : View.INVISIBLE);

        boolean esPositivo = false;

        if (movimiento.getTipo() == 1)
            esPositivo = true;
        else if (movimiento.getTipo() == 3)
            esPositivo = true;
        else if (movimiento.getTipo() == 14)
            esPositivo = true;
        else if (movimiento.getTipo() == 6)
            esPositivo = true;

        holder.imagenes.get(1)
                .setImageDrawable(
                        AppCompatResources.getDrawable(
                                contx,
                                esPositivo ?
                                        R.drawable.bg_marcador_verde :
                                        R.drawable.bg_marcador
                        ));
    }

    /**
     * Each known type code has its own icon. Any other code falls back to the history icon.
     */
    private void mostrarDetalleIcono(Movimiento movimiento, SaldoMovimientoViewHolder holder) {
        switch (movimiento.getTipo()) {
            case 1:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_pay_24dp);
                break;
            case 2:
            case 4:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_sms_24dp);
                break;
            case 3:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_initial_24dp);
                break;
            case 6:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_company_24dp);
                break;
            case 8:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_llamada_realizada_24dp);
                break;
            case 9:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_llamada_recibida_24dp);
                break;
            case 14:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_tarjeta_24dp);
                break;
            default:
                holder.imagenes.get(0).setImageResource(R.drawable.vc_history_access_24dp);
        }
    }


    private void cargarDetalleNumero(Movimiento movimiento, SaldoMovimientoViewHolder holder) {
        boolean mostrarDetalles = false;
        if (movimiento.getTipo() == 2) { //SMS Realizado
            mostrarDetalles = true;
        } else if (movimiento.getTipo() == 8) { //Llamada realizada
            mostrarDetalles = true;
        } else if (movimiento.getTipo() == 4) { //SMS Recibido
            mostrarDetalles = true;
        } else if (movimiento.getTipo() == 9) {
            mostrarDetalles = true;
        }
        // The destination number is shown, trimmed, for type codes 2, 8, 4 and 9. For these types
        // the number must not be null.
        holder.textos.get(3).setText(mostrarDetalles ? movimiento.getNumeroDestino().trim() : "");
    }

    private void cargarMonto(Movimiento movimiento, SaldoMovimientoViewHolder holder) {

        boolean esEgreso = false;
        if (movimiento.getTipo() == 2) { //Si es sms realizado
            esEgreso = true;
        } else if (movimiento.getTipo() == 8) { //Si es llamada realizada
            esEgreso = true;
        }

        // getMonto must hold a numeric string, because Double.parseDouble throws on null or
        // non-numeric text.
        double saldo = Double.parseDouble(movimiento.getMonto());
        String montoFormateado = AppUtil.formatoSaldoPersonalizado(saldo, FORMATO_SALDO);
        holder.textos.get(2).setText(AppUtil.formatoSaldoDolar(montoFormateado));

        // Types 2 and 8 count as outgoing: a zero amount keeps the default colour, and any other
        // amount turns red with a "-" in front. Other types turn green from 20 upward. For
        // example, 25 on type 1 is green and 19.5 keeps the default colour.
        if (esEgreso) {
            if (saldo == 0.0) {
                holder.textos.get(2).setTextColor(ContextCompat.getColor(contx, R.color.daynight_item_title_text_color));
            } else {
                holder.textos.get(2).setTextColor(ContextCompat.getColor(contx, R.color.my_red));
                holder.textos.get(2).setText(String.format("-%s", holder.textos.get(2).getText()));
            }
        } else {
            int color = R.color.daynight_item_title_text_color;
            holder.textos.get(2).setTextColor(ContextCompat.getColor(contx, saldo >= 20d ? R.color.my_green : color));
        }
    }

    private void cargarFechaHora(Movimiento movimiento, SaldoMovimientoViewHolder holder) {

        // The date is trimmed, so it must not be null. The time may be null.
        holder.textos.get(1).setText(fixDateFormatOld(movimiento.getFecha().trim(), movimiento.getHora() == null ? null : movimiento.getHora().trim()));
    }
    /**
     * Joins the date and time and parses them as "dd-MM-yyyy HH:mm". For example, "05-11-2021" and
     * "14:30" become epoch milliseconds and are shown through Strings.parsePreviewImageDate. A
     * null time joins as the text "null", parsing then fails, and the AppUtil formatter is used
     * instead.
     */
    private String fixDateFormatOld(String mfecha,String mhora){
        SimpleDateFormat formatoFecha = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        Date date;
        try {
            date = formatoFecha.parse(mfecha + " " + mhora);
            return Strings.parsePreviewImageDate(contx,date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return AppUtil.formatoFechaHoraSaldoMovimiento(mfecha,mhora);
    }
    private void cargarDescripcion(Movimiento movimiento, SaldoMovimientoViewHolder holder) {
        holder.textos.get(0).setText(movimiento.getDescripcion().trim());
    }

    @Override
    public int getItemCount() {
        return movimientos.size();
    }

    public class SaldoMovimientoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Index order is fixed: 0 description, 1 date and time, 2 amount, 3 number, 4 duration.
         * The bind helpers rely on these positions.
         */
        List<AppCompatTextView> textos;
        List<AppCompatImageView> imagenes;
        RelativeLayout contenedorDetalles;

        public SaldoMovimientoViewHolder(View itemView) {
            super(itemView);
            textos = new ArrayList<>();
            textos.add((AppCompatTextView) itemView.findViewById(R.id.tv_descripcion));
            textos.add((AppCompatTextView) itemView.findViewById(R.id.tv_fecha_hora));
            textos.add((AppCompatTextView) itemView.findViewById(R.id.tv_monto));
            textos.add((AppCompatTextView) itemView.findViewById(R.id.tv_numero));
            textos.add((AppCompatTextView) itemView.findViewById(R.id.tv_duracion));

            imagenes = new ArrayList<>();
            imagenes.add((AppCompatImageView) itemView.findViewById(R.id.iv_icono));
            imagenes.add((AppCompatImageView) itemView.findViewById(R.id.iv_marcador));

            contenedorDetalles =  itemView.findViewById(R.id.lay_extra_detalle);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks that arrive while the row has no adapter position, such as during a pending
            // layout, are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The item's flag is flipped first and the panel's visibility is toggled directly,
            // which keeps the two in step without a rebind.
            mostrarExtraDetalles();
            contenedorDetalles.setVisibility(contenedorDetalles.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }

        private void mostrarExtraDetalles() {
            boolean valorAnteriorExtra = movimientos.get(getAdapterPosition()).isFlagExtra();
            movimientos.get(getAdapterPosition()).setFlagExtra(!valorAnteriorExtra);
        }
    }
}
