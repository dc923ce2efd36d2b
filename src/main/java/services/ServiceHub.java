package services;

/**
 * The application's shared services; the Application keeps a reference to it.
 */
public class ServiceHub {
}
