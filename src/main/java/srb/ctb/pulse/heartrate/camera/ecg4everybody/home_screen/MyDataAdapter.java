/*
 * Binds an array of HTML strings to a RecyclerView, one welcome_item row per string, with the row
 * count taken from the array length.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;

/**
 * The Welcome carousel's adapter: one message per item, shown as HTML.
 */
public class MyDataAdapter extends RecyclerView.Adapter<MyDataAdapter.ViewHolder> {
    /**
     * Indexed directly by adapter position; the array is kept as given.
     */
    private final String[] messages;

    public MyDataAdapter(String[] messages) {
        this.messages = messages;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View item) {
            super(item);
            // The text view is looked up once per holder and reused on every bind.
            text = (TextView) item.findViewById(R.id.welcome_text);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.welcome_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(Html.fromHtml(messages[position]));
    }

    @Override
    public int getItemCount() {
        return messages.length;
    }
}
