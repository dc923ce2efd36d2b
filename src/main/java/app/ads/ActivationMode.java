/*
 * Three activation choices: dashboard-controlled, always off, or always on.
 */
package app.ads;

public enum ActivationMode {
   FROM_DASHBOARD,
   OFF,
   ON;
}
