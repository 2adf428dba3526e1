/*
 * RecyclerView adapter that shows Package offers, one row per item with its title and an icon that
 * alternates between two drawables. Tapping a row opens PackageDetailActivity with the tapped
 * Package as the package extra and then finishes the current screen. The adapter keeps a reference
 * to the list it was given, so later changes to that list show only after the adapter is notified.
 */
package net.bralalia.bayaanak;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.bralalia.bayaanak.activities.PackageDetailActivity;

public class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.MyViewHolder> {

    private List<Package> packagesList;

    /**
     * An inner, not static, class, so the click handler can read packagesList.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public LinearLayout item_bg;
        public ImageView image;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.titleText);
            item_bg =  (LinearLayout) view.findViewById(R.id.item_bg);
            image = (ImageView) view.findViewById(R.id.image);
            item_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), PackageDetailActivity.class);
                    // getAdapterPosition is read at click time, so the extra matches the row as it
                    // is currently bound.
                    intent.putExtra("package", packagesList.get(getAdapterPosition()));
                    view.getContext().startActivity(intent);
                    ((Activity)view.getContext()).finish();
                }
            });
        }
    }


    public PackagesAdapter(List<Package> packagesList) {
        this.packagesList = packagesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.package_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Package pack = packagesList.get(position);
        // Even positions (0, 2, 4) get the dark icon and odd ones the light icon, which gives a
        // striped list.
        if(position % 2 == 0) {
            holder.image.setImageResource(R.drawable.reward_icon_dark);
        } else {
            holder.image.setImageResource(R.drawable.reward_icon_light);
        }
        holder.title.setText(pack.getTitle());
    }

    @Override
    public int getItemCount() {
        return packagesList.size();
    }
}
