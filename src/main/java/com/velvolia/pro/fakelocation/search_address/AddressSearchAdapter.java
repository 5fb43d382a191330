package com.velvolia.pro.fakelocation.search_address;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jmedeisis.bugstick.b;
import com.velvolia.pro.fakelocation.R;

import java.util.ArrayList;
import java.util.List;

public final class AddressSearchAdapter extends BaseAdapter implements Filterable {
    private Context context;

    /**
     * Replaced wholesale by publishResults and never modified in place.
     */
    private List<b> addresses = new ArrayList<>();

    @Override
    public final int getCount() {
        return addresses.size();
    }

    private b getAddressAt(int position) {
        return addresses.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getAddressAt(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // If the inflater is missing, view stays null and null is returned.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                view = inflater.inflate(R.layout.geo_search_result, parent, false);
            }
        }

        if (view != null) {
            TextView textView = view.findViewById(R.id.geo_search_result_text);
            textView.setText(getAddressAt(position).a());
        }

        return view;
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected final Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    List<b> found = searchAddresses(context, constraint.toString());

                    filterResults.values = found;
                    filterResults.count = found.size();
                }

                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // When nothing matches, the previous list is kept and the view is only
                // invalidated.
                if (results != null && results.count > 0) {
                    addresses = (List<b>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        };
    }

    // Looks up at most 15 matches and keeps those that have an address line
    private static List<b> searchAddresses(Context context, String query) {
        List<b> results = new ArrayList<>();
        // Uses the device locale so matches come back in the user's language.
        Geocoder geocoder = new Geocoder(context, context.getResources().getConfiguration().locale);

        try {
            List<Address> found = geocoder.getFromLocationName(query, 15);

            for (int i = 0; i < found.size(); ++i) {
                Address address = found.get(i);
                // getMaxAddressLineIndex returns -1 when an Address has no lines at all.
                if (address.getMaxAddressLineIndex() != -1) {
                    results.add(new b(address));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    public AddressSearchAdapter(Context context) {
        this.context = context;
    }
}
