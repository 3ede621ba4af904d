package com.dorvimex.model;

/**
 * The club where a court recording takes place; it holds no data yet.
 */
public class Club {
}
