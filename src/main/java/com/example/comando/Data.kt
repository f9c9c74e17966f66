/*
 * Top-level float constants, visible across the package without imports.
 */
package com.example.comando

const val T = 16f
const val VIEW_H = 240f
