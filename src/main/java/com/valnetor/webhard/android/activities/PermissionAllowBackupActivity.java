/*
 * Shows a permission guide as a sectioned list and reports whether the user accepted it. onCreate
 * sets up a vertical RecyclerView and two buttons, then builds one group holding the phone and
 * storage permission entries from string resources and hands it to the adapter. The adapter
 * flattens groups into list positions: each group takes one header position followed by one
 * position per permission, and convertSectionPosition maps a position back to a group index and an
 * offset, where offset 0 means the header. The right button finishes with RESULT_OK; the left
 * button finishes without setting a result, so the caller gets the default RESULT_CANCELED.
 */
package com.valnetor.webhard.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.valnetor.webhard.android.R;

import java.util.ArrayList;

public class PermissionAllowBackupActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private PermissionRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because every findViewById call there
        // looks inside it.
        setContentView(R.layout.activity_permission_allow_backup);

        // initViews must run first, because initAdapter calls setAdapter on the recyclerView field
        // that initViews assigns; in the reverse order that field would still be null.
        initViews();
        initAdapter();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManagerList = new LinearLayoutManager(this);
        layoutManagerList.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManagerList);
        // Tells RecyclerView that its own size may change as the adapter's content changes.
        recyclerView.setHasFixedSize(false);

        Button leftButton = findViewById(R.id.allow_left_btn);
        Button rightButton = findViewById(R.id.allow_right_btn);
        // Both buttons share this activity as their listener; onClick tells them apart by view id.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    private void initAdapter() {
        // Each entry uses the array constructor, so each string in the resource array becomes one
        // description line in the cell.
        PermissionCellData phoneStatePermission = new PermissionCellData(getResources().getString(R.string.text_permission_phone), getResources().getStringArray(R.array.text_permission_phone_detail));
        PermissionCellData storagePermission = new PermissionCellData(getResources().getString(R.string.text_permission_storage), getResources().getStringArray(R.array.text_permission_storage_detail));

        ArrayList<PermissionCellData> requestViewList = new ArrayList<PermissionCellData>();
        requestViewList.add(phoneStatePermission);
        requestViewList.add(storagePermission);

        // There is a single group, so its guide text fills the header row at position 0.
        PermissionGroupCellData headerCell = new PermissionGroupCellData(getResources().getString(R.string.text_permission_allow_guide), requestViewList);

        ArrayList<PermissionGroupCellData> groupList = new ArrayList<>();
        groupList.add(headerCell);

        // With one group of two permissions, getItemCount gives 2 + 1 = 3: position 0 is the
        // header, 1 is phone and 2 is storage.
        adapter = new PermissionRecyclerAdapter(groupList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allow_right_btn: {
                // RESULT_OK is set only for the right button, so the caller sees acceptance only
                // on that path.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            case R.id.allow_left_btn: {
                finish();
                break;
            }
            // Clicks from any other view are ignored.
            default:
        }
    }

    //퍼미션 이름과 설명을 담는 class
    public class PermissionCellData {
        private String permissionName;
        private String[] permissionDescriptions;

        /**
         * Wraps the single description in a one-element array, so both constructors feed the same
         * array-based getters.
         */
        public PermissionCellData(String permissionName, String description){
            this.permissionName = permissionName;
            this.permissionDescriptions = new String[] {description};
        }

        public PermissionCellData(String permissionName, String[] descriptions) {
            this.permissionName = permissionName;
            // The array is stored by reference, so later changes to the caller's array show up in
            // this cell.
            this.permissionDescriptions = descriptions;
        }

        public String getPermissionName() {
            return permissionName;
        }

        /**
         * Returns 0 both for a null array and for an empty one.
         */
        public int getPermissionDescCount() {
            if (permissionDescriptions != null && permissionDescriptions.length > 0) {
                return permissionDescriptions.length;
            }
            return 0;
        }

        public String[] getPermissionDescriptions() {
            return permissionDescriptions;
        }
    }
    /**
     * Holds one section of the list: a guide text for the header row plus the permission cells
     * shown below it.
     */
    public class PermissionGroupCellData {
        private String guideText;
        private ArrayList<PermissionCellData> cells;

        /**
         * guideText stays null here; the header holder then shows an empty string.
         */
        public PermissionGroupCellData() {
            cells = new ArrayList<PermissionCellData>();
        }

        public PermissionGroupCellData(String guide, ArrayList<PermissionCellData> cells) {
            this.guideText = guide;
            // A null or empty list is replaced by a new empty list, so these constructors never
            // leave cells null. A non-empty list is kept by reference rather than copied.
            if (cells != null && cells.size() > 0) {
                this.cells = cells;
            } else {
                this.cells = new ArrayList<PermissionCellData>();
            }
        }

        /**
         * Returns null instead of throwing for a negative or out-of-range position; callers pass
         * offset minus one, so the offset must fall within 1..count.
         */
        public PermissionCellData get(int position) {
            if (cells != null && cells.size() > 0 && position >= 0 && cells.size() > position) {
                return cells.get(position);
            }
            return null;
        }

        public int getPermissionCount() {
            if (cells != null && cells.size() > 0) {
                return cells.size();
            }
            return 0;
        }
    }

    /**
     * Draws every group as a header row followed by its cells, using convertSectionPosition to map
     * flat positions to sections.
     */
    public class PermissionRecyclerAdapter extends RecyclerView.Adapter  {
        /**
         * Types returned by getItemViewType: header for offset 0 of a group, cell for every other
         * position.
         */
        private final static int VIEW_TYPE_HEADER = 0;
        private final static int VIEW_TYPE_CELL = 1;

        private ArrayList<PermissionGroupCellData> groups;

        public PermissionRecyclerAdapter() {
            this.groups = new ArrayList<PermissionGroupCellData>();
        }

        /**
         * A null or empty list becomes an empty list, so getItemCount returns 0 rather than
         * failing.
         */
        public PermissionRecyclerAdapter(ArrayList<PermissionGroupCellData> groups) {
            if (groups != null && groups.size() > 0) {
                this.groups = groups;
            } else {
                this.groups = new ArrayList<PermissionGroupCellData>();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Any type other than the header type gets the cell layout, including positions that
            // map outside every group.
            if (viewType == VIEW_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_permission_allow, parent, false);
                viewHolder = new PermissionHeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission_allow, parent, false);
                viewHolder = new PermissionCellViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // positionData holds {group index, offset within group}; it is {-1, -1} when the
            // position lies past the last group.
            int[] positionData = convertSectionPosition(position);
            PermissionGroupCellData group = null;
            if (positionData[0] >= 0) {
                group = groups.get(positionData[0]);
            }
            // Offset 0 is the group's header. The {-1, -1} case falls through to the cell branch
            // with a null group and shows empty text.
            if (positionData[1] == 0) {
                PermissionHeaderViewHolder headerHolder = (PermissionHeaderViewHolder)holder;
                if (group != null) {
                    headerHolder.setGuideText(group.guideText);
                } else {
                    headerHolder.setGuideText("");
                }
            } else {
                PermissionCellViewHolder cellHolder = (PermissionCellViewHolder)holder;
                if (group != null) {
                    // Subtracts one because the header takes offset 0. For example, position 2
                    // maps to {0, 2}, which is cell index 1, the storage entry.
                    PermissionCellData cell = group.get(positionData[1] - 1);
                    cellHolder.setPermissionText(cell.getPermissionName(), cell.getPermissionDescriptions());
                    // Visibility is set in both branches because holders are recycled and could
                    // otherwise keep a previous row's setting. The first cell under the header has
                    // no divider.
                    if (positionData[1] == 1) {
                        cellHolder.setVisibleDivideLine(false);
                    } else {
                        cellHolder.setVisibleDivideLine(true);
                    }
                } else {
                    // Uses the String overload, which clears the title and hides the subtitle.
                    cellHolder.setPermissionText("", "");
                }
            }
        }

        @Override
        public int getItemCount() {
            // Adds up every group's permission count, then adds one header per group.
            int count = 0;
            for (PermissionGroupCellData group : groups) {
                count = count + group.getPermissionCount();
            }
            return count + groups.size();
        }

        @Override
        public int getItemViewType(int position) {
            int[] positionData =  convertSectionPosition(position);
            if (positionData[1] == 0) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_CELL;
        }

        /**
         * Walks the groups in order; each group spans its count plus one positions. If the
         * remaining position is at most the count, it lies in that group; otherwise the loop
         * subtracts count + 1 and moves on. For example, with groups of 2 and 3 cells, position 4
         * exceeds 2, so it becomes 4 - 3 = 1, and 1 ≤ 3 gives {1, 1}, the first cell of the second
         * group.
         */
        public int[] convertSectionPosition(final int position) {
            int sectionPosition = position;
            for (int i = 0; i < groups.size(); i++) {
                PermissionGroupCellData group = groups.get(i);
                if (sectionPosition <= group.getPermissionCount()) {
                    return new int[]{i, sectionPosition};
                } else {
                    sectionPosition -= group.getPermissionCount() + 1;
                }
            }
            return new int[]{-1, -1};
        }
    }

    public class PermissionHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView bodyText;

        public PermissionHeaderViewHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_allow_body);
        }

        /**
         * Null or empty text is set to "" so a recycled header does not keep old text.
         */
        public void setGuideText(String text) {
            if (text != null && text.length() > 0) {
                bodyText.setText(text);
            } else {
                bodyText.setText("");
            }
        }
    }

    public class PermissionCellViewHolder extends RecyclerView.ViewHolder {
        private View dividerLine;
        private TextView titleText;
        private TextView subtitleText;

        public PermissionCellViewHolder(View itemView) {
            super(itemView);
            dividerLine = itemView.findViewById(R.id.cell_divice_line);
            titleText = itemView.findViewById(R.id.permission_title);
            subtitleText = itemView.findViewById(R.id.permission_subtitle);
        }

        /**
         * GONE removes the divider from the layout instead of leaving blank space.
         */
        public void setVisibleDivideLine(boolean visible) {
            if (visible) {
                dividerLine.setVisibility(View.VISIBLE);
            } else {
                dividerLine.setVisibility(View.GONE);
            }
        }

        /**
         * An empty or null subtitle hides the subtitle view entirely, so the row shrinks to its
         * title.
         */
        public void setPermissionText(String title, String subtitle) {
            if (title != null && title.length() > 0) {
                titleText.setText(title);
            } else {
                titleText.setText("");
            }

            if (subtitle != null && subtitle.length() > 0) {
                subtitleText.setText(subtitle);
                subtitleText.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
            }
        }

        /**
         * Joins the non-empty descriptions with newlines and skips null or empty items; for
         * example, {"a", "", "b"} becomes "a\nb". If no item has text, the subtitle is hidden.
         */
        public void setPermissionText(String title, String[] subtitles) {
            if (title != null && title.length() > 0) {
                titleText.setText(title);
            } else {
                titleText.setText("");
            }

            if (subtitles != null && subtitles.length > 0) {
                // desc stays null until the first non-empty item, so the joined text never starts
                // with a newline.
                String desc = null;
                for (String item: subtitles) {
                    if (item != null && item.length() > 0) {
                        if (desc == null) {
                            desc = item;
                        } else {
                            desc = desc + '\n' + item;
                        }
                    }
                }
                if (desc != null && desc.length() > 0) {
                    subtitleText.setText(desc);
                    subtitleText.setVisibility(View.VISIBLE);
                } else {
                    subtitleText.setText("");
                    subtitleText.setVisibility(View.GONE);
                }
            } else {
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
            }
        }
    }
}
