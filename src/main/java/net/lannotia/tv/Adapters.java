/*
 * Supplies the two RecyclerView adapters of the catalog screens and the text helpers they share.
 * Items shows Xtream.Item entries in one of three modes: LIST rows, or GRID and ROW posters. It
 * reports clicks and long clicks back through OnItem. Categories shows category names with an
 * emoji chosen by icon() and keeps one entry activated, reporting taps through OnCategory. Both
 * bind into the same Holder, whose fields are looked up by id in whichever layout was inflated,
 * and callers fill each adapter through set(), which replaces the whole list and redraws it.
 */
package net.lannotia.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Adapters {

    private Adapters() {
    }

    /**
     * Display modes for Items; the mode is also returned as the view type, so changing it makes
     * the RecyclerView inflate holders from the matching layout.
     */
    static final int LIST = 0;
    static final int GRID = 1;
    static final int ROW = 2;

    interface OnItem {
        void pick(int position, Xtream.Item item);
    }

    interface OnCategory {
        void pick(int position);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name, mark, emoji, fresh;
        final ImageView icon;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.nombre);
            mark = view.findViewById(R.id.marca);
            icon = view.findViewById(R.id.icono);
            emoji = view.findViewById(R.id.emoji);
            fresh = view.findViewById(R.id.nuevo);
            // Only some item layouts include the recorte view, hence the null check; clipping to
            // its outline keeps its children inside the view's outline.
            View cut = view.findViewById(R.id.recorte);
            if (cut != null) cut.setClipToOutline(true);
        }
    }

    /**
     * Folds text for keyword matching: NFD splits accented letters into a base letter plus a
     * combining mark, the regex drops the marks, and the result is lower-cased and trimmed, so "
     * Niño" becomes "nino" and "Acción" becomes "accion".
     */
    static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Each row is an emoji followed by accent-free, lower-case fragments that select it; fragments
     * match anywhere in the name, and rows are tried top to bottom, so earlier rows win.
     */
    private static final String[][] ICONS = {
            {"⭐", "favorit"},
            {"🔥", "estreno", "nuev", "reciente"},
            {"🐻", "kids", "infantil", "nino", "anima", "dibujo"},
            {"⚡", "marvel", "super", "heroe"},
            {"🎭", "comedia", "humor"},
            {"🔍", "suspenso", "thriller", "misterio", "crimen", "policia"},
            {"👪", "familia"},
            {"💥", "accion", "aventura", "guerra"},
            {"👻", "terror", "horror", "miedo"},
            {"💖", "romance", "romant", "novela"},
            {"🚀", "ciencia", "ficcion", "fantasia"},
            {"⚽", "deporte", "sport", "futbol", "liga"},
            {"📰", "noticia", "news", "informa"},
            {"🎵", "music", "concierto"},
            {"🌎", "documental", "natur", "cultur", "mundo"},
            {"⛪", "religi", "cristian", "catolic"},
            {"🎓", "educa", "aprend"},
            {"🍳", "cocina", "gourmet"},
            {"🎞", "drama", "clasic"},
            {"📺", "serie", "temporada", "tv", "canal", "nacional", "local"},
            {"🎬", "pelicula", "cine", "movie", "vod"},
            {"🗂", "todo"}
    };

    /**
     * Returns the emoji of the first row with a fragment contained in the folded name, else
     * fallback: "Películas Nuevas" folds to "peliculas nuevas", which hits "nuev" in the second
     * row before the movie row is reached, giving 🔥.
     */
    static String icon(String name, String fallback) {
        String text = plain(name);
        for (String[] row : ICONS)
            for (int i = 1; i < row.length; i++)
                if (text.contains(row[i])) return row[0];
        return fallback;
    }

    static final class Items extends RecyclerView.Adapter<Holder> {
        /**
         * Click handlers read from this same list, so it must be replaced through set() to keep
         * the adapter notified.
         */
        final List<Xtream.Item> list = new ArrayList<>();
        private final OnItem click, longClick;
        /**
         * The attached RecyclerView, kept only to size ROW cards; cleared on detach so a removed
         * view is not held.
         */
        private RecyclerView row;
        private int mode = LIST;
        /**
         * Keys compared against Session.favoriteKey; null means no item shows the mark.
         */
        Set<String> favorites;
        /**
         * Fixed GRID card height in pixels; zero or less leaves the inflated height untouched.
         */
        int posterHeight;

        Items(OnItem click, OnItem longClick) {
            this.click = click;
            this.longClick = longClick;
        }

        /**
         * The mode applies to every position at once and the full-data notification rebinds all
         * holders, so two modes never coexist in the list.
         */
        void set(List<Xtream.Item> items, int mode) {
            list.clear();
            list.addAll(items);
            this.mode = mode;
            notifyDataSetChanged();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView row) {
            this.row = row;
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView row) {
            if (this.row == row) this.row = null;
        }

        @Override
        public int getItemViewType(int position) {
            return mode;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    type == LIST ? R.layout.item_canal : R.layout.item_poster, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Xtream.Item item = list.get(position);
            boolean poster = mode != LIST;
            holder.name.setText(item.name);
            boolean fav = favorites != null && favorites.contains(Session.favoriteKey(item));
            holder.mark.setVisibility(fav ? View.VISIBLE : View.GONE);
            boolean art = item.icon != null && !item.icon.isEmpty();
            // Posters always reserve the image area even without art; list rows drop it when there
            // is nothing to load.
            holder.icon.setVisibility(art || poster ? View.VISIBLE : View.GONE);
            if (mode == ROW && row != null) {
                // la tarjeta toma la altura útil de la fila
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                // Card height is the row's inner height minus the card's own margins, and the
                // width is 0.8 of it: a 200 px row with 10 px padding on each side and 5 px
                // margins gives a 170 × 136 px card.
                int card = row.getHeight() - row.getPaddingTop() - row.getPaddingBottom()
                        - lp.topMargin - lp.bottomMargin;
                // Before the row is measured its height is 0, so the result is not positive and a
                // 130 dp card is used instead.
                if (card <= 0) card = Screen.dp(row.getContext(), 130);
                // Params are reassigned only when the height changes, avoiding a new layout pass
                // on every bind.
                if (lp.height != card) {
                    lp.height = card;
                    lp.width = Math.round(card * 0.8f);
                    holder.itemView.setLayoutParams(lp);
                }
            }
            if (mode == GRID && posterHeight > 0
                    && holder.itemView.getLayoutParams().height != posterHeight) {
                holder.itemView.getLayoutParams().height = posterHeight;
                holder.itemView.requestLayout();
            }
            if (art) {
                Glide.with(holder.icon).load(item.icon).into(holder.icon);
            } else {
                // A recycled holder may still carry an earlier request or image, so the load is
                // cleared and the drawable emptied.
                Glide.with(holder.icon).clear(holder.icon);
                holder.icon.setImageDrawable(null);
            }
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind time, because
                // entries can move without a rebind; NO_POSITION means the holder is being removed
                // or its data is pending, so the tap is ignored.
                int p = holder.getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) click.pick(p, list.get(p));
            });
            holder.itemView.setOnLongClickListener(v -> {
                int p = holder.getBindingAdapterPosition();
                // Without a long-click handler it returns false, leaving the event unconsumed.
                if (p == RecyclerView.NO_POSITION || longClick == null) return false;
                longClick.pick(p, list.get(p));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    static final class Categories extends RecyclerView.Adapter<Holder> {
        final List<String> names = new ArrayList<>();
        private final OnCategory listener;
        /**
         * Index of the activated entry; -1 means none.
         */
        int selected = -1;
        /** Barra horizontal: cada caja toma su propio ancho. */
        boolean horizontal;
        /** Icono para categorías sin clave propia. */
        String fallback = "🎬";

        Categories(OnCategory listener) {
            this.listener = listener;
        }

        void set(List<String> items, int selection) {
            names.clear();
            names.addAll(items);
            selected = selection;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_categoria, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            String name = names.get(position);
            holder.name.setText(name);
            holder.emoji.setText(icon(name, fallback));
            String text = plain(name);
            // The badge keys on the same fragments that pick 🔥 in ICONS.
            holder.fresh.setVisibility(text.contains("estreno") || text.contains("nuev")
                    ? View.VISIBLE : View.GONE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                    holder.itemView.getLayoutParams();
            // Sizing is reapplied in both branches on every bind, so a holder recycled after
            // horizontal changes does not keep the other layout's params.
            lp.width = horizontal ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            lp.setMarginEnd(horizontal ? Screen.dp(holder.itemView.getContext(), 4) : 0);
            holder.itemView.setLayoutParams(lp);
            // en la barra horizontal el texto no comparte peso con nada más
            LinearLayout.LayoutParams textParams =
                    (LinearLayout.LayoutParams) holder.name.getLayoutParams();
            // Vertically the name takes width 0 with weight 1 so it fills the space left in the
            // row; horizontally it wraps its text, capped at 200 dp.
            textParams.width = horizontal ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            textParams.weight = horizontal ? 0f : 1f;
            holder.name.setLayoutParams(textParams);
            holder.name.setMaxWidth(horizontal
                    ? Screen.dp(holder.itemView.getContext(), 200) : Integer.MAX_VALUE);
            holder.itemView.setActivated(position == selected);
            holder.itemView.setOnClickListener(v -> {
                int p = holder.getBindingAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                // Only the previous and the new entry are rebound, moving the activated state
                // without redrawing the list; the listener runs after selected is updated.
                int old = selected;
                selected = p;
                if (old >= 0) notifyItemChanged(old);
                notifyItemChanged(p);
                listener.pick(p);
            });
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }
}
