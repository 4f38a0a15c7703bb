package com.alralia.model;

/**
 * Entry of AppSession.schedules. It carries no data of its own.
 */
public class Account {
}
