package com.welsalio.sql;

// Marker type for the package-private ConnectionAcceptor constructor.
class AccessTag {}
