package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.presenter.ContactPresenter;
import com.alretix.core.utility.Callback;
import com.alretix.gui.R;
import com.alretix.gui.custom.widget.MaddogCircleImageView;
import com.alretix.gui.entity.Contact;
import com.alretix.gui.entity.Extension;
import com.alretix.gui.entity.Phone;
import com.alretix.util.Strings;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

/**
 * Adapter in charge of the contacts list
 * and its filters
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewH> implements FastScrollRecyclerView.SectionedAdapter, Filterable {

    private Context context;
    private Callback<Pair<Integer, Contact>> callback;
    private int currentPosition = 0;
    /**
     * Contact list
     */
    private ArrayList<Contact> contacts = new ArrayList<>(), contactsToFilter;

    /**
     * The displayed list is the caller's own list object, while contactsToFilter gets its own copy
     * of the elements. Later changes to the passed list show on screen but do not reach the search
     * source.
     */
    public ContactAdapter(ArrayList<Contact> contacts) {
        contactsToFilter = new ArrayList<>();
        this.contacts = contacts;
        this.contactsToFilter.addAll(this.contacts);
    }

    @Override
    public ContactViewH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the parent at view creation. setupContactPhoto needs it, so
        // binding depends on at least one holder having been created first.
        context = parent.getContext();
        return new ContactViewH(View.inflate(parent.getContext(), R.layout.item_contact_grid, null));
    }

    @Override
    public void onBindViewHolder(ContactViewH holder, int position) {
        Contact contact = contacts.get(position);
        setupContactPhoto(holder, contact);
        setupContactName(holder, contact);
        setupContactTelephone(holder, contact);
    }

    private void setupContactExtension(ContactViewH holder, Extension extension) {
        holder.extensionTextV.setText(extension == null ? "" : extension.getFormatedExtension());
    }

    private void setupContactTelephone(ContactViewH holder, Contact contact) {
        //Notice if there is extension then show it
        //it has more priority
        for(int i = 0; contact.getPhones().size() > i; i++)
            if (contact.getPhones().get(i).getExtensions().size() > 0){
                holder.telephoneTextV.setText(contact.getPhones().get(i).getNumber());
                setupContactExtension(holder, contact.getPhones().get(i).getExtensions().get(0));
                break;
            }else {
                holder.telephoneTextV.setText(contact.getPhones().get(0).getNumber());
                setupContactExtension(holder, null);
            }
    }

    /**
     * Setup the name of the contact
     *
     * @param holder  the holder
     * @param contact the actual contact
     */
    private void setupContactName(ContactViewH holder, Contact contact) {
        holder.nameTextV.setText(contact.getLocalName());
    }

    /**
     * Setup the photo in the holder
     *
     * @param holder  the holder
     * @param contact the actual contact
     */
    private void setupContactPhoto(ContactViewH holder, Contact contact) {
        holder.boundContact = contact;
        // Local photo bytes win over the remote URL. Without either, the default contact icon is
        // shown.
        if (contact.getLocalPhoto() != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(contact.getLocalPhoto(), 0, contact.getLocalPhoto().length);
            holder.photoCircleI.setImageBitmap(bmp);
        } else if (Strings.isStringImageUrl(contact.getItyPhoto())) {
            holder.photoCircleI.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_contact_64));
            new ImageLoaderManager(context)
                    .setDefaultImage(R.drawable.ic_contact_64)
                    .setSource(contact.getItyPhoto())
                    .loadImageAsync(loadedImage -> {
                        if (holder.boundContact != contact) {
                            return;
                        }
                        if (loadedImage != null) {
                            holder.photoCircleI.setImageBitmap(loadedImage);
                        } else {
                            holder.photoCircleI.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_contact_64));
                        }
                    });
        } else {
            holder.photoCircleI.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_contact_64));
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void setCallback(ContactPresenter callback) {
        this.callback = callback;
    }

    /**
     * Requires a non-empty local name, because the fast-scroll bubble shows its first character.
     */
    @Override
    public String getSectionName(int position) {
        return contacts.get(position).getLocalName().substring(0, 1);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                // Matching is case-insensitive, on the name first. Otherwise only the first phone
                // is checked, since every branch breaks after one phone. For alreTix contacts,
                // that phone's first extension is compared when it has one, then its number.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Contact> tempList = new ArrayList<Contact>();
                    for (Contact contact : contactsToFilter) {
                        if (contact.getLocalName().toLowerCase().contains(constraint.toString().toLowerCase()))
                            tempList.add(contact);
                        else {
                            for (Phone phone : contact.getPhones())
                                if (contact.isAlreTix()) {
                                    if (!phone.getExtensions().isEmpty() && phone.getExtensions().get(0).getExtension().toLowerCase().contains(constraint.toString().toLowerCase()))
                                        tempList.add(contact);
                                    else if (phone.getNumber().toLowerCase().contains(constraint.toString().toLowerCase()))
                                        tempList.add(contact);
                                    break;
                                } else {
                                    if (phone.getNumber().toLowerCase().contains(constraint.toString().toLowerCase()))
                                        tempList.add(contact);
                                    break;
                                }
                        }
                    }
                    oReturn.count = tempList.size();
                    oReturn.values = tempList;
                } else {
                    // An empty query hands back the source list itself. After publishing, contacts
                    // and contactsToFilter are then the same object.
                    oReturn.count = contactsToFilter.size();
                    oReturn.values = contactsToFilter;
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Results with null values leave the displayed list unchanged.
                if (results.values != null) {
                    contacts = (ArrayList<Contact>) results.values;
                    notifyDataSetChanged();
                }
            }

        };
    }

    /**
     * Only the search source is replaced, and nothing is notified. If the display currently shares
     * this list (after an empty filter), its rows change too.
     */
    public void addContactsToFilter(ArrayList<Contact> contacts) {
        contactsToFilter.clear();
        contactsToFilter.addAll(contacts);
    }

    /**
     * Allows us to replace a new contact in the same position as before
     *
     * @param contact the new contact
     */
    public void replaceContact(Contact contact) {
        // currentPosition is the row last clicked. It indexes the displayed list, so the contact
        // lands on the clicked row only if the list was not re-filtered since.
        contacts.set(currentPosition, contact);
        notifyItemChanged(currentPosition);
    }

    /**
     * Filters the contacts by name, extension or phone number
     *
     * @param filterableValue the value to look for; null or empty shows every contact
     */
    public void advancedFilter(String filterableValue) {
        // This runs synchronously on the calling thread. Unlike getFilter, it walks past alreTix
        // phones whose extension does not match. Example: phones [ext 101 / number 555, no ext /
        // number 777] and query "77". The first phone is skipped, and the second one matches on
        // its number.
        if (filterableValue == null || filterableValue.length() == 0) {
            contacts = contactsToFilter;
            notifyDataSetChanged();
        } else {
            ArrayList<Contact> tempList = new ArrayList<Contact>();
            for (Contact model : contactsToFilter) {
                if (model.getLocalName().toLowerCase().contains(filterableValue.toLowerCase())) {
                    tempList.add(model);
                } else {
                    for (Phone phone : model.getPhones())
                        if (model.isAlreTix()) {
                            if (!phone.getExtensions().isEmpty()) {
                                if (phone.getExtensions().get(0).getExtension().toLowerCase().contains(filterableValue.toLowerCase())) {
                                    tempList.add(model);
                                    break;
                                }
                                // On an extension miss, the next phone is tried, and this phone's
                                // number is never compared.
                                continue;
                            } else if (phone.getNumber().toLowerCase().contains(filterableValue.toLowerCase()))
                                tempList.add(model);
                            break;
                        } else {
                            if (phone.getNumber().toLowerCase().contains(filterableValue.toLowerCase()))
                                tempList.add(model);
                            break;
                        }
                }
            }
            contacts = tempList;
            notifyDataSetChanged();
        }
    }

    /**
     * Represents a contact view holder
     * which is in charge of the view
     * of an item
     */
    class ContactViewH extends RecyclerView.ViewHolder {
        /**
         * The photo of the contact
         */
        MaddogCircleImageView photoCircleI;
        /**
         * NameTextV the view of the name
         */
        AppCompatTextView nameTextV, telephoneTextV, extensionTextV;
        /**
         * The contact whose photo this holder currently shows
         */
        Contact boundContact;

        ContactViewH(View itemView) {
            super(itemView);
            ContactViewH holder = this;

            View.OnClickListener itemClick = view -> {
                holder.onItemClick(view);
            };
            itemView.setOnClickListener(itemClick);

            photoCircleI = itemView.findViewById(R.id.photo_circle_image_v);
            nameTextV = itemView.findViewById(R.id.title_text_v);
            telephoneTextV = itemView.findViewById(R.id.telephone_text_v);
            extensionTextV = itemView.findViewById(R.id.extension_text_v);
        }

        private void onItemClick(View view) {
            // The position is stored so replaceContact can write back to the same row. setCallback
            // must have been called before any click.
            currentPosition = getAdapterPosition();
            callback.done(Pair.create(currentPosition, contacts.get(currentPosition)));
        }
    }


}
