/*
 * Opens a per-package SQLite database of product filter rows and reads and writes it with the SQL
 * in Commands. Writers open a writable connection per call and close it when done, and bulkInsert
 * writes all attributes of one product in a single multi-row statement inside a transaction. The
 * static readers create their own helper: selectAllFilters groups every stored key and value by
 * key, and selectFilters returns, per key, the translated values present among products matching
 * all given filters. The public bulkInsert and both readers log and swallow exceptions, while
 * insertFilter and deleteFilters let them reach the caller.
 */
package com.welnemex.search.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.ProductAttribute;
import com.welnemex.search.SearchFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FiltersDatabaseHelper extends SQLiteOpenHelper implements AutoCloseable {

    /**
     * Left empty, so the first opening of the database creates no table in it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The file name comes from the configured package id, so each package id gets its own
     * database.
     */
    public static final String getDatabaseName(final Configuration config) {
        return String.format("%s_filters.db", config.getPackageId() );
    }

    /**
     * Uses the same name format as getDatabaseName, so this is the path of the file that the
     * constructor's helper opens.
     */
    public static final File getDatabaseFile(final Configuration config) {
        return config.getApplicationContext().getDatabasePath(String.format("%s_filters.db", config.getPackageId() ));
    }

    private final static int DATABASE_VERSION = 1;

    public FiltersDatabaseHelper(final Configuration config) {
        super(config.getApplicationContext(), getDatabaseName(config), null, DATABASE_VERSION);
    }

    /**
     * Builds one INSERT with a placeholder group per attribute and a flat array of seven values
     * per attribute in column order, storing the flag as 1 or 0.
     */
    private <T extends ProductAttribute> void bulkInsert(final SQLiteDatabase db, final String productUUID, final boolean
            isInspiration, final Collection<T> attributes) {
        final StringBuilder query = new StringBuilder(Commands.BULK_INSERT_FILTER);
        final Object[] values = new Object[attributes.size()*7];
        int idx = 0;

        for(T attribute : attributes) {
            // idx exceeds 6 only once the first row's seven values are filled, so a comma precedes
            // every group except the first.
            if (idx > 6) {
                query.append(",");
            }

            query.append(Commands.VALUES);
            // This stored hash is what Commands.prepareSelect later compares with a filter's value
            // hashes.
            values[idx++] = ProductAttribute.hashCode(attribute);
            values[idx++] = attribute.getKey();
            values[idx++] = attribute.getTranslatedKey();
            values[idx++] = attribute.getValue();
            values[idx++] = attribute.getTranslatedValue();
            values[idx++] = productUUID;
            values[idx++] = isInspiration ? 1 : 0;
        }

        // The whole multi-row insert is one statement inside one transaction, ended also when the
        // insert throws.
        db.beginTransaction();
        try {
            db.execSQL(query.toString(), values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public <T extends ProductAttribute> void bulkInsert(final String productUUID, final boolean isInspiration, final
    Collection<T> attributes) {

        // try-with-resources closes the connection after each call, and any failure, from opening
        // through the insert, is logged and not rethrown.
        try (SQLiteDatabase db = getWritableDatabase()) {
            bulkInsert(db,productUUID, isInspiration, attributes);
        } catch(Exception exe) {
            Log.e("Variable-SDK", "bulkInsert error", exe);
        }
    }

    public void insertFilter(final String productUUID, final boolean isInspiration, final ProductAttribute attribute) {

        // With no catch here, open or insert failures reach the caller, though the connection is
        // still closed.
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.execSQL(
                    Commands.INSERT_FILTER,
                    new Object[]{
                            ProductAttribute.hashCode(attribute),
                            attribute.getKey(),
                            attribute.getTranslatedKey(),
                            attribute.getValue(),
                            attribute.getTranslatedValue(),
                            productUUID,
                            isInspiration ? 1 : 0
                    }
            );
        }
    }


    @Override
    public void close() {
        super.close();
    }

    /**
     * Returns the searchable filters and their values for the given inspiration flag
     * @return the results of the query
     */
    public static Collection<SearchFilter> selectAllFilters(final Configuration config, final boolean isInspiration){
        // Rows are keyed by filterKey so that all rows sharing a key land in one SearchFilter, and
        // because the query orders by key then value, each filter receives its values in ascending
        // order.
        final Map<String, SearchFilter> filterMap = new HashMap<>();

        try (FiltersDatabaseHelper db = new FiltersDatabaseHelper(config) ) {

            try (final SQLiteDatabase sdb = db.getReadableDatabase()) {
                try (Cursor cursor = sdb.rawQuery( Commands.SELECT_ALL_FILTERS
                        , new String[] { isInspiration ? "1" : "0" } ) ) {
                    if (cursor.moveToFirst()) {
                        do {
                            final String filterKey = cursor.getString(0);
                            final String filterValue = cursor.getString(1);
                            SearchFilter filter = filterMap.get(filterKey);
                            if ( null == filter ) {
                                filter  = new SearchFilter(filterKey);
                                filterMap.put(filterKey, filter);
                            }

                            // Columns 2 and 3 are the translated key and the translated value, in
                            // SELECT_ALL_FILTERS column order.
                            filter.add(new LocalProductAttribute(filterKey, filterValue, cursor.getString(2), cursor
                                    .getString(3), true ));
                        } while (cursor.moveToNext());
                    } else {
                        // An empty result returns an empty list, and the enclosing try blocks
                        // still close the cursor, the connection and the helper.
                        return new ArrayList<>();
                    }
                } catch (Exception exception) {
                    // A failure while reading is printed, and the filters built so far are
                    // returned.
                    exception.printStackTrace();
                }
            }
        }
        return filterMap.values();
    }

    public static Map<String, Collection<String>> selectFilters(final Configuration config, final boolean isInspiration, final Collection<SearchFilter>
                filters) {
        Map<String, Collection<String>> filtersMapping = new HashMap<>();

        try (FiltersDatabaseHelper db = new FiltersDatabaseHelper(config) ) {
            // The query's second column is translatedValue, so the sets below collect translated
            // values rather than raw ones.
            final StringBuilder query = Commands.prepareFilterSelectionQuery(filters);
            // Only rows of the asked kind, inspirations or the other products, with the flag bound
            // as in selectAllFilters.
            query.append(" WHERE product_filters.isInspiration = ?");

            try (final Cursor cursor = db.getReadableDatabase().rawQuery(query.toString(), new String[] { isInspiration ? "1" : "0" })) {

                if (cursor.moveToFirst()) {
                    do {
                        final String filterKey = cursor.getString(0);
                        final String filterValue = cursor.getString(1);
                        // Each key maps to a set of the translated values found among the matching
                        // products, and any failure is printed before the map built so far is
                        // returned.
                        Collection<String> filterValues = filtersMapping.get(filterKey);

                        if (null == filterValues) {
                            filterValues = new HashSet<>();
                            filtersMapping.put(filterKey, filterValues);
                        }

                        filterValues.add(filterValue);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return filtersMapping;
    }

    public void deleteFilters() {

        // The transaction is always ended and the connection closed in finally. An SQLiteException
        // reaches the caller, since the table then keeps its rows.
        final SQLiteDatabase db = getWritableDatabase();

        try {
            db.beginTransaction();
            db.execSQL(Commands.DELETE_FILTERS);
            db.setTransactionSuccessful();
        } catch (SQLiteException exception) {
            throw exception;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static void createAndMigrate(final Configuration config) {
        // Opening the database creates it and runs onCreate() or onUpgrade() as needed
        try (FiltersDatabaseHelper helper = new FiltersDatabaseHelper(config)) {
            helper.getWritableDatabase().close();
        }
    }

}
