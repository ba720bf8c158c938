/*
 * Holds the SQL for one SQLite table of product filter rows and builds the query that finds which
 * filter values remain among products matching a set of filters. Each row stores an attribute's
 * hash, its key and value with their translations, a product UUID and a 0/1 inspiration flag.
 * prepareFilterSelectionQuery calls prepareSelect once per filter to get the UUIDs of products
 * whose hash is among that filter's value hashes. It intersects those UUID sets and joins the
 * result back to the table, so callers can append a WHERE clause to the returned builder.
 */
package com.welnemex.search.sql;

import com.welnemex.search.SearchFilter;

import java.util.Collection;

class  Commands {

    final static String TABLE_NAME = "product_filters";

    /**
     * Both insert statements bind their seven values in this column order, and hash is the column
     * that the selection queries match against.
     */
    final static String CREATE_FILTER_TABLE = " CREATE TABLE IF NOT EXISTS product_filters (  " +
        "  hash INTEGER," +
        "    filterKey TEXT," +
        "    translatedKey TEXT," +
        "    filterValue TEXT," +
        "    translatedValue TEXT," +
        "    productUUID TEXT," +
        "    isInspiration INTEGER" +
        "  ); ";

        final static String CREATE_HASH_INDEX = "CREATE INDEX product_filters_hash_idx ON "+ TABLE_NAME +"(hash)";

        /**
         * The leading isInspiration column serves the equality test on that flag in
         * SELECT_ALL_FILTERS.
         */
        final static String CREATE_IS_INSPIRATION_INDEX = "CREATE INDEX idx_select_all_filters ON " + TABLE_NAME +
                "(isInspiration, filterValue ASC)";

        final static String CREATE_PRODUCT_UUID_INDEX = "CREATE INDEX " + TABLE_NAME +  "_" +  "product_uuid_idx ON " +
                TABLE_NAME + "(productUUID);";

        final static String DELETE_FILTERS = " DELETE FROM product_filters; ";

        /**
         * The flag is bound as the string "1" or "0", and DISTINCT collapses rows from different
         * products that share the same key, value and translations.
         */
        final static String SELECT_ALL_FILTERS = " SELECT DISTINCT " +
                "   filterKey," +
                "    filterValue," +
                "    translatedKey," +
                "    translatedValue" +
                "  FROM "+ TABLE_NAME +
                " WHERE isInspiration = ? ORDER BY filterKey, filterValue ASC";

        final static String INSERT_FILTER = "INSERT INTO " +  TABLE_NAME + " ( " +
                        "hash, " +
                        "filterKey, " +
                        "translatedKey, " +
                        "filterValue, " +
                        "translatedValue, " +
                        "productUUID, " +
                        "isInspiration " +
                        ")" +
                        "  VALUES ( ?, ?, ?, ?, ?, ?, ?);";

        /**
         * Appended once per attribute with commas between groups, so two attributes give two
         * groups and fourteen parameters.
         */
        final static String VALUES = "( ?, ?, ?, ?, ?, ?, ?)";

        final static String BULK_INSERT_FILTER = "INSERT INTO " +  TABLE_NAME + " ( " +
                "hash, " +
                "filterKey, " +
                "translatedKey, " +
                "filterValue, " +
                "translatedValue, " +
                "productUUID, " +
                "isInspiration " +
                ")" +
                "  VALUES ";

        final static void prepareSelect(final SearchFilter filter, final StringBuilder sb) {
            // Hashes are written in as numeric literals rather than bound, so for hashes 5 and 9
            // the text is "SELECT productUUID FROM product_filters WHERE hash IN ( 5 , 9 ) ".
            sb.append( "SELECT productUUID FROM product_filters WHERE hash IN ( ");
            int i = 0;
            for (Long hash : filter.toValuesHashArray()) {
                if (i++ != 0) {
                   sb.append(" , ");
                }
                sb.append(hash);
            }
            sb.append( " ) ");
        }

        final static StringBuilder prepareFilterSelectionQuery(final Collection<SearchFilter> filters) {
            StringBuilder query = new StringBuilder(
                "SELECT DISTINCT " +
                    "   filterKey, " +
                    "translatedValue " +
                    " FROM  product_filters " +
                    "    INNER JOIN ( "
            );

            int i = 0;
            for(SearchFilter filter : filters) {
                Commands.prepareSelect(filter, query);
                // INTERSECT goes only between subqueries, so two filters give "A INTERSECT B" and
                // the derived table holds only products matching every filter.
                if (++i < filters.size()) {
                    query.append(" INTERSECT ");
                }
            }

            query.append( " ) t ON t.productUUID = product_filters.productUUID");
            return query;
        }

}
