/*
 * Backs the file browser's ListView from a list of ListItem rows. Each row is a single TextView
 * with the item's icon on the left, in the text size (in sp) and colour given at construction.
 */
package filelist;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the file browser's rows, each an icon followed by the name, in the configured text size and
 * colour. A row's id is its position.
 */
public class ItemAdapter extends BaseAdapter {
    private final Context context;
    private final float textSize;
    private final int fontColor;
    private List<ListItem> items = new ArrayList<>();

    public ItemAdapter(Context context, float textSize, int fontColor) {
        this.context = context;
        this.textSize = textSize;
        this.fontColor = fontColor;
    }

    /**
     * Keeps the given list itself rather than a copy, then asks the view to redraw.
     */
    public void setItems(List<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; anything else gets a new one.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ListItem item = items.get(position);
        row.setText(item.name);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        row.setTextColor(fontColor);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The gap between icon and text is a quarter of the icon size, so 48 gives 12 pixels.
        row.setCompoundDrawablePadding(item.iconSize / 4);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to an
        // iconSize square first; a null icon leaves the row without one.
        if (item.icon != null) item.icon.setBounds(0, 0, item.iconSize, item.iconSize);
        row.setCompoundDrawables(item.icon, null, null, null);
        return row;
    }
}
