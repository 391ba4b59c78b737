/*
 * Shows one editable text row per attribute node and keeps what the user types. Each node's "Value
 * Type" change attribute is mapped through AttrTypeMap to a view type, and every type, listed or
 * not, gets a ViewHolderString on the item_string layout. Binding shows the node name as the
 * label, a star when "Required" is "true", and either the text typed earlier or the node's
 * "Initial Value". Typed text is stored by position in values from the holder's text watcher, so
 * it survives recycling, and callers read the form back through getValue.
 */
package com.melritia.libuic8.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.AttrTypeMap;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libuic8.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecycleAdapterFormAtrrs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * One attribute node per row; null gives zero rows.
     */
    ArrayList<IC8Node> listAttr;
    /** Text typed into each row, by position. A row scrolled off and bound again shows it. */
    final Map<Integer, String> values = new HashMap<>();

    public RecycleAdapterFormAtrrs(Context context, ArrayList<IC8Node> listAttr) {
        this.context = context;
        this.listAttr = listAttr;
    }

    private class ViewHolderString extends RecyclerView.ViewHolder {
        TextView textLabel;
        EditText editText;
        ImageView imageStar;

        ViewHolderString(View v) {
            super(v);
            textLabel = v.findViewById(R.id.label);
            editText = v.findViewById(R.id.string);
            imageStar = v.findViewById(R.id.star);
            // The watcher is added once per holder and reads the adapter position when the text
            // changes, so a recycled holder stores text under the row it currently shows.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // While bind sets the text the holder has no position yet.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        values.put(getAdapterPosition(), s.toString());
                    }
                }
            });
        }

        void bind(int position) {

            // star shown for required attributes
            int visibility = isRequired(position) ? View.VISIBLE : View.INVISIBLE;
            imageStar.setVisibility(visibility);
            // This runs on every bind because a recycled EditText still holds the previous row's
            // text.
            editText.setText(getValue(position));
            textLabel.setText(displayLabel(position));

        }

    }

    /**
     * Requires a "Required" attribute with a non-null value on every node; only the exact string
     * "true" counts, so "True" gives no star.
     */
    protected boolean isRequired(int position) {
        C8ChangeNodeAttribute changeAttrRequired = listAttr.get(position).getChangeAttributes().get("Required");
        String required = changeAttrRequired.getValue();
        return required.equals("true");
    }

    /**
     * Requires an "Initial Value" attribute on every node.
     */
    protected String initialValue(int position) {
        C8ChangeNodeAttribute changeAttr = listAttr.get(position).getChangeAttributes().get("Initial Value");
        return changeAttr.getValue();
    }

    /** The text typed into the row, or its initial value. */
    public String getValue(int position) {
        // A missing entry means nothing was typed for that row. A field the user cleared stores
        // "", which is returned as is instead of the initial value.
        String value = values.get(position);
        return value != null ? value : initialValue(position);
    }

    protected String displayLabel(int position) {
        return listAttr.get(position).getName();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is used as an index into ATTRIBUTE_TYPES, so attrTypeToInt must return a
        // valid index for every value type that occurs.
        String attrType = AttrTypeMap.ATTRIBUTE_TYPES[viewType];
        RecyclerView.ViewHolder viewHolder = null;
        // Every branch, including default, inflates the same layout into the same holder type.
        switch (attrType) {
            case "string":
            case "url":
            case "urlvector":
            case "urllist":
            case "urlset":
            case "urlmap":
                viewHolder = new ViewHolderString(LayoutInflater.from(context).inflate(R.layout.item_string, parent, false));
                break;
            case "integer":
            case "integerlist":
            case "integervector":
            case "integerset":
            case "integermap":
            case "ref":
            case "reflist":
            case "refvector":
            case "refset":
            case "refmap":
            case "enum":
            case "enumlist":
            case "enumvector":
            case "enumset":
            case "enummap":
            case "boolean":
            case "booleanlist":
            case "booleanvector":
            case "booleanset":
            case "booleanmap":
            case "error":
            case "expression":
            case "expressionlist":
            case "expressionvector":
            case "expressionset":
            case "expressionmap":
            case "long":
            case "longlist":
            case "longvector":
            case "longset":
            case "longmap":
            case "int64":
            case "int64list":
            case "int64vector":
            case "int64set":
            case "int64map":
            case "stringlist":
            case "stringvector":
            case "stringset":
            case "stringmap":
            case "cnl":
            case "cnllist":
            case "cnlvector":
            case "cnlset":
            case "cnlmap":
            case "float":
            case "floatlist":
            case "floatvector":
            case "floatset":
            case "floatmap":
            case "double":
            case "doublelist":
            case "doublevector":
            case "doubleset":
            case "doublemap":
            case "time":
            case "timelist":
            case "timevector":
            case "timeset":
            case "timemap":
                viewHolder = new ViewHolderString(LayoutInflater.from(context).inflate(R.layout.item_string, parent, false));
                break;
            default:
                viewHolder = new ViewHolderString(LayoutInflater.from(context).inflate(R.layout.item_string, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is derived again from the position. Types missing from these case lists fall to
        // default and are not bound.
        String attrType = AttrTypeMap.ATTRIBUTE_TYPES[getItemViewType(position)];
        switch (attrType) {
            case "string":
            case "url":
            case "urlvector":
            case "urllist":
            case "urlset":
            case "urlmap":
                ((ViewHolderString) holder).bind(position);
                break;
            case "boolean":
            case "booleanlist":
            case "booleanvector":
            case "booleanset":
            case "booleanmap":
            case "integer":
            case "integerlist":
            case "integervector":
            case "integerset":
            case "integermap":
            case "ref":
            case "reflist":
            case "refvector":
            case "refset":
            case "refmap":
            case "enum":
            case "enumlist":
            case "enumvector":
            case "enumset":
            case "enummap":
            case "error":
            case "expression":
            case "expressionlist":
            case "expressionvector":
            case "expressionset":
            case "expressionmap":
            case "long":
            case "longlist":
            case "longvector":
            case "longset":
            case "longmap":
            case "int64":
            case "int64list":
            case "int64vector":
            case "int64set":
            case "int64map":
            case "stringlist":
            case "stringvector":
            case "stringset":
            case "stringmap":
            case "cnl":
            case "cnllist":
            case "cnlvector":
            case "cnlset":
            case "cnlmap":
            case "float":
            case "floatlist":
            case "floatvector":
            case "floatset":
            case "floatmap":
            case "double":
            case "doublelist":
            case "doublevector":
            case "doubleset":
            case "doublemap":
            case "time":
            case "timelist":
            case "timevector":
            case "timeset":
            case "timemap":
                ((ViewHolderString) holder).bind(position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        int count = listAttr != null ? listAttr.size() : 0;
        return(count);
    }

    @Override
    public int getItemViewType(int position) {
        // Throws when a node has no "Value Type" attribute, so every listed node must carry one.
        IC8Node node = listAttr.get(position);
        C8ChangeNodeAttribute changeAttrType = node.getChangeAttributes().get("Value Type");
        if (changeAttrType == null) {
            throw new RuntimeException("Wrong Node Type " + node.getType() + " or attribute Value Type not initialized");
        }
        String attrType = changeAttrType.getValue();
        return AttrTypeMap.attrTypeToInt(attrType);
    }
}
