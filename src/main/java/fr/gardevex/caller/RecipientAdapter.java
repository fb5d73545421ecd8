package fr.gardevex.caller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per recipient, with its schedule badges, its switch and its action buttons. Every action
 * goes to the listener.
 */
public class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.ViewHolder> {

    public interface Listener {
        void onToggleEnabled(Recipient recipient, boolean isEnabled);
        void onTestCall(Recipient recipient);
        void onTestSms(Recipient recipient);
        void onEdit(Recipient recipient);
        void onDelete(Recipient recipient);
    }

    private final Listener listener;
    private final List<Recipient> items = new ArrayList<>();

    public RecipientAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<Recipient> recipients) {
        items.clear();
        items.addAll(recipients);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipient, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {
        Recipient r = items.get(position);
        h.name.setText(r.getName());
        h.phone.setText(r.getPhoneNumber());
        String status = r.getLastCallStatus();
        if (r.getLastCallTimestamp() > 0) {
            status += " · " + new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(r.getLastCallTimestamp()));
        }
        h.status.setText(status);

        String type = r.getPingType();
        h.badgeMode.setText("sms".equalsIgnoreCase(type) ? "SMS" : "both".equalsIgnoreCase(type) ? "Appel + SMS" : "Appel");
        h.badgeFrequency.setText(r.isUseAdvancedCron() ? CronEvaluator.describe(r.getCronExpression()) : "Toutes les " + r.getIntervalMinutes() + " min");
        h.badgeDuration.setText("Sonnerie " + r.getRingDurationSeconds() + " s");
        h.badgeDuration.setVisibility("sms".equalsIgnoreCase(type) ? View.GONE : View.VISIBLE);

        // The listener is set after the state, so binding a row never reports a toggle.
        h.enabled.setOnCheckedChangeListener(null);
        h.enabled.setChecked(r.isEnabled());
        h.enabled.setOnCheckedChangeListener((b, checked) -> listener.onToggleEnabled(r, checked));

        h.testCall.setOnClickListener(v -> listener.onTestCall(r));
        h.testSms.setOnClickListener(v -> listener.onTestSms(r));
        h.edit.setOnClickListener(v -> listener.onEdit(r));
        h.delete.setOnClickListener(v -> listener.onDelete(r));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, phone, status, badgeMode, badgeFrequency, badgeDuration;
        final SwitchMaterial enabled;
        final Button testCall, testSms, edit, delete;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.tv_recipient_name);
            phone = v.findViewById(R.id.tv_recipient_phone);
            status = v.findViewById(R.id.tv_recipient_status);
            badgeMode = v.findViewById(R.id.tv_badge_mode);
            badgeFrequency = v.findViewById(R.id.tv_badge_frequency);
            badgeDuration = v.findViewById(R.id.tv_badge_duration);
            enabled = v.findViewById(R.id.switch_recipient_enabled);
            testCall = v.findViewById(R.id.btn_test_call);
            testSms = v.findViewById(R.id.btn_test_sms);
            edit = v.findViewById(R.id.btn_edit_recipient);
            delete = v.findViewById(R.id.btn_delete_recipient);
        }
    }
}
