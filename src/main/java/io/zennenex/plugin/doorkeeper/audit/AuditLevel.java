/*
 * Names the five audit event kinds; AuditTrailService compares their lower-case names with the
 * include and exclude lists to decide what is logged.
 */
package io.zennenex.plugin.doorkeeper.audit;

import java.util.Locale;

/**
 * The kinds of audit events. toString() is the form written in the audit.logfile.events.*
 * settings, e.g. "access_denied".
 */
public enum AuditLevel {
    ACCESS_DENIED,
    ACCESS_GRANTED,
    AUTHENTICATION_FAILED,
    CONNECTION_DENIED,
    TAMPERED_REQUEST;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
