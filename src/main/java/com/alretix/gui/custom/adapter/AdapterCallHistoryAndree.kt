/*
 * Shows BeanLlamada call records in a RecyclerView, one item_call_history row each, and reports
 * row taps by position through the supplied callback. onCreateViewHolder hands the callback to
 * ACHAVH, which finds its views once and wires the click. onBindViewHolder turns the record's
 * tipo_Llamada code into two icons, a label, a colour, a text weight and a displayed name, and
 * turns fecha into relative time. CallListDiffCallback matches two record lists by ID_Movimiento
 * for DiffUtil.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.AppUtil
import java.text.SimpleDateFormat
import java.util.Locale

class AdapterCallHistoryAndree(
    val calls: List<BeanLlamada>,
    val callback: Callback<Int>
) :
    RecyclerView.Adapter<AdapterCallHistoryAndree.ACHAVH>() {

    /**
     * The row is not attached here because the RecyclerView adds it itself; the parent is still
     * passed so the layout's params resolve against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ACHAVH {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_call_history, parent, false)
        return ACHAVH(view, callback)
    }

    override fun getItemCount(): Int = calls.size

    override fun onBindViewHolder(holder: ACHAVH, position: Int) {
        val llamada = calls[holder.adapterPosition]

        Log.d("#Tomas", "Call $llamada")
        holder.dateTv.text = holder.itemView.context.let {
            fixDateFormatOld(
                it,
                llamada.fecha
            )
        }

        // Call type: "8" audio out, "9" audio in, "10" audio missed,
        // "11" video missed, "12" video out, "13" video in
        val tipo: String? = llamada.tipo_Llamada

        // All five flags come from the same code. For example, "10" sets audio, missed and
        // direccionCallMissed, and "13" sets video and direccionCall. A null or unlisted code sets
        // none of them.
        val audio = tipo in listOf(
            "8",
            "9",
            "10"
        )
        val video = tipo in listOf(
            "11",
            "12",
            "13"
        )
        val missed = tipo in listOf(
            "10",
            "11"
        )
        val direccionCall = tipo in listOf(
            "9",
            "13"
        )
        val direccionCallMissed = tipo in listOf(
            "10",
            "11"
        )

        // Icon on left of date
        val iconL: Int = when {
            // No code is in both lists, so the order of these branches does not matter. Codes in
            // neither list get the email icon.
            audio -> R.drawable.ic_call_type_audio
            video -> R.drawable.ic_call_type_video
            else -> R.drawable.ic_email_vector
        }

        holder.iconLeftIv.setImageDrawable(
            AppCompatResources.getDrawable(holder.itemView.context, iconL)
        )

        val iconR: Int = when {
            // "9" and "13" get the received arrow and "10" and "11" the missed one. Outgoing and
            // unknown codes alike get the outgoing arrow.
            direccionCall -> R.drawable.ic_call_received
            direccionCallMissed -> R.drawable.ic_call_missed
            else -> R.drawable.ic_call_made
        }

        holder.iconRightIv.setImageDrawable(
            AppCompatResources.getDrawable(holder.itemView.context, iconR)
        )

        val boldTypeface: Int = when {
            missed -> Typeface.BOLD
            else -> Typeface.NORMAL
        }

        // Call type
        val callStringId: Int = when (tipo) {
            "8" -> R.string.label_call_type_audio_out
            "9" -> R.string.label_call_type_audio_in
            "10" -> R.string.label_call_type_audio_missed
            "11" -> R.string.label_call_type_video_missed
            "12" -> R.string.label_call_type_video_out
            "13" -> R.string.label_call_type_video_in
            else -> R.string.label_call_type_sms
        }

        val callString = holder.itemView.context.getString(callStringId)

        // Holds the formatted number only when that party has no name. Outgoing codes use the
        // destination, and incoming or missed codes use the origin. For "10" with a null
        // nombre_Origen, the line reads formatAnnex(nro_Origen), a comma and the missed-call
        // label. When a name is present, only the label shows.
        val nameOfContact: String = when (tipo) {
            "8",
            "12" -> if (llamada.nombre_Destino.isNullOrEmpty()) AppUtil.formatAnnex(
                llamada.nro_Destino
            ) else ""
            "9",
            "13" -> if (llamada.nombre_Origen.isNullOrEmpty()) AppUtil.formatAnnex(
                llamada.nro_Origen
            ) else ""
            "10",
            "11" -> if (llamada.nombre_Origen.isNullOrEmpty()) AppUtil.formatAnnex(
                llamada.nro_Origen
            ) else ""
            else -> ""
        }

        // Phone number
        val typeCallTalkAboutFormatted =
            if (nameOfContact.isNotEmpty()) "$nameOfContact, $callString" else callString

        holder.phoneTv.text = typeCallTalkAboutFormatted

        // Set on every bind because holders are recycled and would otherwise keep the previous
        // row's colour.
        holder.phoneTv.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (missed) R.color.my_red else android.R.color.darker_gray
            )
        )

        // The new typeface is built from the current one, so only the style changes. NORMAL clears
        // bold left by a recycled missed row.
        holder.phoneTv.setTypeface(Typeface.create(holder.phoneTv.typeface, boldTypeface))

        // Shows the party's name, or its formatted number when the name is empty. Unknown codes
        // show nro_Destino unformatted.
        holder.nameTv.text = when (tipo) {
            "8",
            "12" -> (llamada.nombre_Destino ?: "")
                .ifEmpty { AppUtil.formatAnnex(llamada.nro_Destino) }
            "9",
            "13" -> (llamada.nombre_Origen ?: "")
                .ifEmpty { AppUtil.formatAnnex(llamada.nro_Origen) }
            "10",
            "11" -> (llamada.nombre_Origen ?: "")
                .ifEmpty { AppUtil.formatAnnex(llamada.nro_Origen) }
            else -> llamada.nro_Destino
        }

    }

    open class ACHAVH(itemView: View, callback: Callback<Int>) : RecyclerView.ViewHolder(itemView) {
        val nameTv: MaterialTextView = itemView.findViewById(R.id.tvNombreLlamada)
        val phoneTv: MaterialTextView = itemView.findViewById(R.id.tvNumeroLlamada)
        val dateTv: MaterialTextView = itemView.findViewById(R.id.tvFechaLlamada)
        val iconLeftIv: AppCompatImageView = itemView.findViewById(R.id.imgTipoLlamada)
        val iconRightIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_call_history_status)

        /**
         * adapterPosition is read at click time, not at bind, so a moved row reports its current
         * index.
         */
        init {
            itemView.setOnClickListener {
                callback.done(adapterPosition)
            }
        }
    }

    /**
     * Parses fecha as local time in "yyyy-MM-dd HH:mm:ss" and returns a span relative to now.
     * parse throws ParseException on text that does not match, and a null result falls back to
     * epoch 0.
     */
    private fun fixDateFormatOld(context: Context, oldDateValue: String): String {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(oldDateValue)

        return DateUtils.getRelativeTimeSpanString(date?.time ?: 0).toString()
    }

    class CallListDiffCallback(
        private val oldValues: List<BeanLlamada>,
        private val newValues: List<BeanLlamada>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldValues.size

        override fun getNewListSize(): Int = newValues.size

        /**
         * Equal ID_Movimiento values mark the same record, which lets DiffUtil report moves rather
         * than a removal plus an insertion.
         */
        override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean =
            oldValues[oldPosition].ID_Movimiento == newValues[newPosition].ID_Movimiento

        override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            val oldP = oldValues[oldPosition]
            val newP = newValues[newPosition]

            return oldP.ID_Movimiento == newP.ID_Movimiento
        }
    }
}
