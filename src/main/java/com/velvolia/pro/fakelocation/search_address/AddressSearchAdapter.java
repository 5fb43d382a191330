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
    private List addresses = (List) (new ArrayList());

    @Override
    public final int getCount() {
        return addresses.size();
    }

    private b getAddressAt(int position) {
        return (b) addresses.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return (Object) getAddressAt(position);
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // If the inflater is missing, view stays null and null is returned.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            if (inflater != null) {
                view = inflater.inflate(R.layout.geo_search_result, parent, false);
            }
        }

        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.geo_search_result_text);
            textView.setText(getAddressAt(position).a());
        }

        return view;
    }

    @Override
    public final Filter getFilter() {
        AddressSearchAdapter adapter = this;
        return (Filter) (new Filter() {
            @Override
            protected final Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults;

                filterResults = new FilterResults();
                if (constraint != null) {
                    String constraintStr = constraint.toString();
                    Context ctx = adapter.context;
                    List addresses = searchAddresses(ctx, constraintStr);

                    filterResults.values = (Object) addresses;
                    filterResults.count = addresses.size();
                }

                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // When nothing matches, the previous list is kept and the view is only
                // invalidated.
                if (results != null && results.count > 0) {
                    adapter.addresses = (List) results.values;
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetInvalidated();
                }

            }
        });
    }

    // Looks up at most 15 matches and keeps those that have an address line
    private static List searchAddresses(Context context, String query) {
        List results = (List) (new ArrayList());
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
        super();
        this.context = context;
    }
}
