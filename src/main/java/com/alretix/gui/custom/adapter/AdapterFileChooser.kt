/*
 * Lists files for a chooser, showing each file's name, an extension derived from its MIME type,
 * and a formatted size, and passes the tapped file to callback. The files list is public and the
 * adapter never notifies itself about changes to it, so callers fill files and then call a notify
 * method. While callback is null, taps do nothing.
 */
package com.alretix.gui.custom.adapter

import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.Strings
import com.alretix.util.file.FileExplorer
import java.util.Locale

class AdapterFileChooser : RecyclerView.Adapter<AdapterFileChooser.AFCVH>() {
    val files: MutableList<FileExplorer.ExternalStorageFile> = ArrayList<FileExplorer.ExternalStorageFile>()
    var callback: Callback<FileExplorer.ExternalStorageFile>? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AFCVH {
        val view = View.inflate(parent.getContext(), R.layout.item_adapter_file_chooser, null)
        return AFCVH(view)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: AFCVH, position: Int) {
        val file = files[holder.getAdapterPosition()]

        // A MIME type that MimeTypeMap does not know yields a null extension.
        val type = MimeTypeMap.getSingleton().getExtensionFromMimeType(file.mimeType)

        // The extension is appended only when it is known and the lowercased name does not already
        // end with it. For example, "Report.PDF" with type "pdf" stays as it is, while "report"
        // becomes "report.pdf". A null name throws.
        holder.titleTv.setText(if (file.name!!.lowercase(Locale.getDefault()).endsWith("." + type) || type == null) file.name else file.name + "." + type)
        holder.subtitleTv.setText(type)
        holder.sizeTv.setText(Strings.parseRootStorageSize(file.size))

        holder.container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The file captured at bind time is sent, and the safe call makes this a no-op
                // without a callback.
                callback?.done(file)
            }

        })
    }

    open class AFCVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var container: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.layout_item_file_chooser_container)
        var titleTv: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tv_item_adapter_file_chooser_title)
        var subtitleTv: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tv_item_adapter_file_chooser_subtitle)
        var sizeTv: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tv_item_adapter_file_chooser_size)
    }
}
