/*
 * List dialog whose items are product ids, each shown as a catalog icon and title instead of text.
 * ProductArgs stores the ids through the inherited HTML item list. When a row is drawn,
 * ProductAdapter takes the decoded item text as an id and looks the product up in ProductCatalog.
 * Rows are disabled, so the list only displays products and sends no item click.
 */
package com.torvibex.container.dialogs;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Диалоговое окно, имеющее в себе кнопки и список покупаемых выбираемых товаров
 */
public class CommonDialogProductList extends CommonDialogCharSequenceList {

    /**
     * {@inheritDoc}
     *
     * @param items
     */
    @Override
    protected ArrayAdapter createAdapter(final ArrayList items) {
        // Replaces the parent's text rows with product rows.
        return createProductAdapter(items);
    }

    /**
     * Задание способа заполнения списка тексотовыми данными
     * @param items массив данных
     * @return адаптер списка
     */
    protected ProductAdapter createProductAdapter(final ArrayList<Spanned> items) {
        return new ProductAdapter(getActivity(), items);
    }

    public static class ProductArgs extends ListArgs {

        @Override
        public <T extends ListArgs> T setItems(List<CharSequence> items) {
            // Blocks plain text items, so items arrive through setProducts or setItemsDirect,
            // which call the parent setter.
            throw new UnsupportedOperationException("use setProductIds otherwise");
        }

        /**
         * Задаёт товары, отображаемые в списке
         *
         * @param products товары
         */
        @SuppressWarnings("unchecked")
        public <T extends ProductArgs> T setProducts(Product2... products) {
            if (products == null) {
                // Null products, like an empty array, leave the items unset, so the list is
                // hidden.
                super.setItems(null);
            } else {
                List<CharSequence> items = new ArrayList<CharSequence> (products.length);
                for (Product2 product : products) {
                    // Only the product id is stored, and the adapter looks the product up again by
                    // it.
                    items.add(product.id);
                }
                super.setItems(items);
            }
            return (T) this;
        }

        /**
         * Задаёт элементы списка напрямую
         *
         * @param items элементы списка
         */
        @SuppressWarnings("unchecked")
        public <T extends ProductArgs> T setItemsDirect(List<CharSequence> items) {
            super.setItems(items);
            return (T) this;
        }
    }

    /**
     * An inner class, not static, because getView uses the fragment's activity for resources.
     */
    private final class ProductAdapter extends ArrayAdapter<Spanned> {
        private final LayoutInflater inflater;

        public ProductAdapter(final Context context, final ArrayList<Spanned> items) {
            super(context, R.layout.mcatalog_item_in_purchase_dialog, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled(int i) {
            // Disabled rows take no clicks, so the parent's onItemClick is never triggered here.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view = convertView;
            // Reuses a recycled row when the list offers one.
            if (view == null) {
                view = inflater.inflate(R.layout.mcatalog_item_in_purchase_dialog, parent, false);
            }
            // The row's text, decoded from the stored HTML, serves as the product id.
            final Product2 product = ProductCatalog.getInstance().findProduct(getItem(position).toString());
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(product.getIconResource(getActivity().getResources(),
                    getActivity().getPackageName()));
            ((TextView) view.findViewById(R.id.name)).setText(product.getTitle("<br/>", true));
            return view;
        }
    }
}
