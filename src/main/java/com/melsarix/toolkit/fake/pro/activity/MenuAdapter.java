/*
 * Supplies a navigation drawer's rows from a fixed list of twelve title and icon pairs, built once
 * in the constructor. Every row is inflated from one layout that holds two alternative
 * sub-layouts: a card with a tinted icon background, title, description and optional group label,
 * and a plain row with a tinted icon, title and optional header. onBindViewHolder hides both,
 * resets the margin, and then shows exactly one according to the row's index. A tap hands that
 * index to MainActivity.onMenuItemSelected, so the list order, the bind branches and the
 * activity's handling of each index must stay in step.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter {
    /**
     * Tints for the first six rows, one each. The four card tints colour the icon's background
     * layout, while favoriteTint, historyTint and defaultTint colour the icon itself. historyTint
     * has the same value as routingTint.
     */
    private static final ColorStateList routingTint = ColorStateList.valueOf(0xFF00796B),
            multiPointTint = ColorStateList.valueOf(0xFF0097A7),
            coordinatesTint = ColorStateList.valueOf(0xFF00ACC1),
            multipleCoordinatesTint = ColorStateList.valueOf(0xFF26A69A),
            favoriteTint = ColorStateList.valueOf(0xFFD81B60),
            historyTint = ColorStateList.valueOf(0xFF00796B),
            defaultTint = ColorStateList.valueOf(0xFF4D5562);

    private final MainActivity activity;
    /**
     * Holds DrawerItem objects; an item's index is its adapter position, its stable id and the
     * number passed to the activity on click.
     */
    private final List items;

    /**
     * Caches the view lookups once per inflated row so binding does not search the hierarchy
     * again; the static accessors are the adapter's way to reach the private fields.
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        private final android.view.View sectionLayout;
        private final TextView noSectionTitle,
                noSectionSection,
                sectionLabel,
                withSectionTitle,
                withSectionDesc;
        private final ImageView noSectionImage,
                withSectionImage;
        private final android.view.View withSectionImageLayout,
                withSectionLayout;

        public MenuViewHolder(android.view.View view) {
            super(view);
            // Each id must exist in menu_list_item, otherwise findViewById returns null and the
            // first bind that touches that view throws a NullPointerException.
            sectionLayout = view.findViewById(R.id.layoutNOSection);
            noSectionTitle = view.findViewById(R.id.titleNOSection);
            noSectionImage = view.findViewById(R.id.imageNOSection);
            noSectionSection = view.findViewById(R.id.sectionNoSection);
            withSectionLayout = view.findViewById(R.id.layoutWithSection);
            sectionLabel = view.findViewById(R.id.section);
            withSectionTitle = view.findViewById(R.id.titleWithSection);
            withSectionImage = view.findViewById(R.id.imageWithSection);
            withSectionImageLayout = view.findViewById(R.id.imageWithSectionLayout);
            withSectionDesc = view.findViewById(R.id.titleWithSectionDesc);
        }

        static android.view.View getWithSectionImageLayout(MenuViewHolder viewHolder) {
            return viewHolder.withSectionImageLayout;
        }

        static android.view.View getSectionLayout(MenuViewHolder viewHolder) {
            return viewHolder.sectionLayout;
        }

        static android.view.View getWithSectionLayout(MenuViewHolder viewHolder) {
            return viewHolder.withSectionLayout;
        }

        static TextView getSectionLabel(MenuViewHolder viewHolder) {
            return viewHolder.sectionLabel;
        }

        static TextView getNoSectionSection(MenuViewHolder viewHolder) {
            return viewHolder.noSectionSection;
        }

        static TextView getWithSectionDesc(MenuViewHolder viewHolder) {
            return viewHolder.withSectionDesc;
        }

        static TextView getWithSectionTitle(MenuViewHolder viewHolder) {
            return viewHolder.withSectionTitle;
        }

        static ImageView getWithSectionImage(MenuViewHolder viewHolder) {
            return viewHolder.withSectionImage;
        }

        static TextView getNoSectionTitle(MenuViewHolder viewHolder) {
            return viewHolder.noSectionTitle;
        }

        static ImageView getNoSectionImage(MenuViewHolder viewHolder) {
            return viewHolder.noSectionImage;
        }
    }

    /**
     * Pairs a string resource id for the title with a drawable id for the icon. Card rows 0 to 3
     * read only iconRes and set their titles from string ids written in onBindViewHolder, which
     * match the titleRes given here.
     */
    private static class DrawerItem {
        public int titleRes,
                iconRes;

        public DrawerItem(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * The order here is load-bearing: onBindViewHolder chooses by index, so index 0 is routing, 4
     * is favorites, 10 is rate_this_app (the row under the support_us header) and 11 is share.
     * Inserting or moving an entry shifts which row gets a card, the extra top margin or that
     * header.
     */
    private List createMenuItems() {
        List items = new ArrayList();

        items.add(new DrawerItem(R.string.mock_route_2, R.drawable.ic_drawer_routing));

        items.add(new DrawerItem(R.string.strres_multi_point_route, R.drawable.ic_drawer_multipoint_route));

        items.add(new DrawerItem(R.string._coordinates, R.drawable.ic_drawer_coordinates));

        items.add(new DrawerItem(R.string.multiple_coordinates, R.drawable.ic_drawer_multiple_coordinates));

        items.add(new DrawerItem(R.string.menu_system_fav, R.drawable.ic_drawer_favorite));

        items.add(new DrawerItem(R.string.menu_system_history, R.drawable.ic_drawer_history));

        items.add(new DrawerItem(R.string.tools, R.drawable.ic_drawer_tools));

        items.add(new DrawerItem(R.string.menu_system_settings, R.drawable.ic_drawer_settings));

        items.add(new DrawerItem(R.string.instructions, R.drawable.ic_drawer_instructions));

        items.add(new DrawerItem(R.string.remove_ads, R.drawable.ic_drawer_remove_ads));

        items.add(new DrawerItem(R.string.rate_this_app, R.drawable.ic_drawer_thumbs_up));

        items.add(new DrawerItem(R.string.share, R.drawable.ic_drawer_share));

        return items;
    }

    /**
     * Forwards only the index; the activity decides what each index opens.
     */
    private void onItemClick(int position, android.view.View view) {
        activity.onMenuItemSelected(position);
    }

    /**
     * Takes a dimension resource id, not pixels, and converts it with getDimensionPixelSize.
     * Layout params of any other type are left unchanged. Calling setLayoutParams again makes the
     * view lay itself out with the new margin.
     */
    private void applyTopMargin(android.view.View v, int topMargin) {
        android.view.ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof android.view.ViewGroup.MarginLayoutParams) {
            android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) params;
            mlp.topMargin = activity.getResources().getDimensionPixelSize(topMargin);
            v.setLayoutParams(mlp);
        }
    }

    /**
     * Stable ids are safe here because getItemId returns the position and the list is never
     * changed after construction.
     */
    public MenuAdapter(MainActivity activity) {
        this.activity = activity;
        items = createMenuItems();
        setHasStableIds(true);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final MenuViewHolder holder = (MenuViewHolder) viewHolder;
        final DrawerItem item = (DrawerItem) items.get(position);

        //hide all first:
        MenuViewHolder.getSectionLabel(holder).setVisibility(android.view.View.GONE);
        MenuViewHolder.getNoSectionSection(holder).setVisibility(android.view.View.GONE);
        MenuViewHolder.getWithSectionLayout(holder).setVisibility(android.view.View.GONE);
        MenuViewHolder.getSectionLayout(holder).setVisibility(android.view.View.GONE);
        // Recycled holders keep the previous row's state, so every view is hidden and the margin
        // reset to _3sdp first. Without this, a holder last bound to position 4 would keep its
        // _22sdp gap, or a stale label would show, when reused for another row.
        applyTopMargin(MenuViewHolder.getSectionLayout(holder), R.dimen._3sdp);

        // Positions 0 and 2 start a group, so they show a section label (routing, coordinates)
        // above their card; 1 and 3 are cards within those groups and keep the label hidden.
        if (position == 0) {
            MenuViewHolder.getSectionLabel(holder).setVisibility(android.view.View.VISIBLE);
            MenuViewHolder.getSectionLabel(holder).setText(R.string.strres_routing);
            MenuViewHolder.getWithSectionImage(holder).setImageResource(item.iconRes);
            MenuViewHolder.getWithSectionTitle(holder).setText(R.string.mock_route_2);
            MenuViewHolder.getWithSectionDesc(holder).setText(R.string.drawer_routing_desc);
            // Card rows tint the background behind the icon rather than the icon image, unlike the
            // plain rows below.
            MenuViewHolder.getWithSectionImageLayout(holder).setBackgroundTintList(routingTint);
            MenuViewHolder.getWithSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        } else if (position == 1) {
            MenuViewHolder.getWithSectionImage(holder).setImageResource(item.iconRes);
            MenuViewHolder.getWithSectionTitle(holder).setText(R.string.strres_multi_point_route);
            MenuViewHolder.getWithSectionDesc(holder).setText(R.string.drawer_multipoint_route_desc);
            MenuViewHolder.getWithSectionImageLayout(holder).setBackgroundTintList(multiPointTint);
            MenuViewHolder.getWithSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        } else if (position == 2) {
            MenuViewHolder.getSectionLabel(holder).setVisibility(android.view.View.VISIBLE);
            MenuViewHolder.getSectionLabel(holder).setText(R.string._coordinates);
            MenuViewHolder.getWithSectionImage(holder).setImageResource(item.iconRes);
            MenuViewHolder.getWithSectionTitle(holder).setText(R.string._coordinates);
            MenuViewHolder.getWithSectionDesc(holder).setText(R.string.drawer_single_coordinate_desc);
            MenuViewHolder.getWithSectionImageLayout(holder).setBackgroundTintList(coordinatesTint);
            MenuViewHolder.getWithSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        } else if (position == 3) {
            MenuViewHolder.getWithSectionImage(holder).setImageResource(item.iconRes);
            MenuViewHolder.getWithSectionTitle(holder).setText(R.string.multiple_coordinates);
            MenuViewHolder.getWithSectionDesc(holder).setText(R.string.drawer_multiple_coordinates_desc);
            MenuViewHolder.getWithSectionImageLayout(holder).setBackgroundTintList(multipleCoordinatesTint);
            MenuViewHolder.getWithSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        } else if (position == 4) {
            // Position 4 is the first plain row; the larger top margin (_22sdp instead of _3sdp)
            // sets it apart from the cards above.
            MenuViewHolder.getNoSectionTitle(holder).setText(item.titleRes);
            MenuViewHolder.getNoSectionImage(holder).setImageResource(item.iconRes);
            applyTopMargin(MenuViewHolder.getSectionLayout(holder), R.dimen._22sdp);
            MenuViewHolder.getNoSectionImage(holder).setImageTintList(favoriteTint);
            MenuViewHolder.getSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        } else if (position == 5) {
            MenuViewHolder.getNoSectionTitle(holder).setText(item.titleRes);
            MenuViewHolder.getNoSectionImage(holder).setImageResource(item.iconRes);
            MenuViewHolder.getNoSectionImage(holder).setImageTintList(historyTint);
            MenuViewHolder.getSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        } else if (position == 10) {
            // Position 10 reuses the plain row but turns on its header text, support_us, above the
            // rate entry.
            MenuViewHolder.getNoSectionSection(holder).setVisibility(android.view.View.VISIBLE);
            MenuViewHolder.getNoSectionSection(holder).setText(R.string.support_us);
            MenuViewHolder.getNoSectionTitle(holder).setText(item.titleRes);
            MenuViewHolder.getNoSectionImage(holder).setImageResource(item.iconRes);
            MenuViewHolder.getNoSectionImage(holder).setImageTintList(defaultTint);
            MenuViewHolder.getSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        } else {
            // Covers positions 6 to 9 and 11: a plain row with defaultTint and no header.
            MenuViewHolder.getNoSectionTitle(holder).setText(item.titleRes);
            MenuViewHolder.getNoSectionImage(holder).setImageResource(item.iconRes);
            MenuViewHolder.getNoSectionImage(holder).setImageTintList(defaultTint);
            MenuViewHolder.getSectionLayout(holder).setVisibility(android.view.View.VISIBLE);
        }

        // The lambda captures the position at bind time; that stays correct only because items are
        // never inserted, removed or moved.
        holder.itemView.setOnClickListener(view -> onItemClick(position, view));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's root params are resolved against it.
        android.view.View view = android.view.LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_list_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int position) {
        return position;
    }
}
