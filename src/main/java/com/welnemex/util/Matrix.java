/*
 * Static helpers on plain double arrays: transpose, block copy, three products, in-place
 * inversion, sum, dot product and float conversion. No method checks dimensions: too short an
 * operand throws ArrayIndexOutOfBoundsException, and extra entries in a longer second operand go
 * unused. Every method except invert builds new arrays and leaves its arguments unchanged.
 */
package com.welnemex.util;

import java.util.Arrays;

/**
 * Row-major double[][] arithmetic for the colour code.
 */
public final class Matrix {
    private Matrix() {}

    public static double[][] transpose(double[][] m) {
        // Sized from row 0, so every row must be at least as long as the first; a 2×3 input gives
        // a 3×2 result.
        double[][] t = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[0].length; j++)
                t[j][i] = m[i][j];
        return t;
    }

    /**
     * The top-left rows × cols block of src, as a new matrix.
     */
    public static double[][] copy(double[][] src, int rows, int cols) {
        // Arrays.copyOf cuts longer rows and pads shorter ones with zeros; rows must not exceed
        // src.length.
        double[][] c = new double[rows][];
        for (int i = 0; i < rows; i++)
            c[i] = Arrays.copyOf(src[i], cols);
        return c;
    }

    /**
     * (m × n)(n × p) product.
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        // The inner dimension is b.length; e.g. 2×3 times 3×4 gives 2×4.
        double[][] p = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b[0].length; j++)
                for (int k = 0; k < b.length; k++)
                    p[i][j] += a[i][k] * b[k][j];
        return p;
    }

    /**
     * Matrix times column vector.
     */
    public static double[] multiply(double[][] a, double[] v) {
        double[] p = new double[a.length];
        for (int i = 0; i < a.length; i++)
            p[i] = dot(a[i], v);
        return p;
    }

    /**
     * Element-by-element product of two vectors of the same length.
     */
    public static double[] multiply(double[] a, double[] b) {
        double[] p = new double[a.length];
        for (int i = 0; i < a.length; i++)
            p[i] = a[i] * b[i];
        return p;
    }

    /**
     * Inverts a square matrix in place by Gauss-Jordan elimination with partial pivoting; a
     * singular matrix throws ArithmeticException and is left partly reduced.
     */
    public static void invert(double[][] m) {
        int n = m.length;
        // Starts as the identity and gets every row operation applied to m, so it ends as the
        // inverse.
        double[][] inv = new double[n][n];
        for (int i = 0; i < n; i++)
            inv[i][i] = 1;

        for (int col = 0; col < n; col++) {
            int pivot = col;
            // Picks the row at or below the diagonal with the largest absolute entry in this
            // column, keeping the divisor as large as possible.
            for (int r = col + 1; r < n; r++)
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col]))
                    pivot = r;
            // Only an exact zero stops here.
            if (m[pivot][col] == 0)
                throw new ArithmeticException("singular matrix");
            // Both matrices swap the same rows so inv follows every exchange.
            swap(m, col, pivot);
            swap(inv, col, pivot);

            double p = m[col][col];
            for (int j = 0; j < n; j++) {
                m[col][j] /= p;
                inv[col][j] /= p;
            }
            for (int r = 0; r < n; r++) {
                double f = m[r][col];
                if (r == col || f == 0)
                    continue;
                for (int j = 0; j < n; j++) {
                    m[r][j] -= f * m[col][j];
                    inv[r][j] -= f * inv[col][j];
                }
            }
        }
        // Writes the inverse into the caller's rows, since m itself cannot be replaced.
        for (int i = 0; i < n; i++)
            System.arraycopy(inv[i], 0, m[i], 0, n);
    }

    private static void swap(double[][] m, int i, int j) {
        double[] row = m[i];
        m[i] = m[j];
        m[j] = row;
    }

    public static double sum(double[] v) {
        double s = 0;
        for (double d : v)
            s += d;
        return s;
    }

    public static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i] * b[i];
        return s;
    }

    /**
     * A float copy of v.
     */
    public static float[] copyF(double[] v) {
        float[] f = new float[v.length];
        // The narrowing cast rounds to the nearest float; values beyond float range become
        // infinity.
        for (int i = 0; i < v.length; i++)
            f[i] = (float) v[i];
        return f;
    }
}
