/*
 * Unchecked error for selection failures; SelectionTest compares exact messages, so rewording
 * breaks tests.
 */
package ru.brivaren.cymbals.exception;

/**
 * Ошибка разбора, построения или выполнения Селекшена.
 */
public class CymbalsException extends RuntimeException {

    public CymbalsException(String message) {
        super(message);
    }

    public CymbalsException(String message, Throwable cause) {
        super(message, cause);
    }

}
