/*
 * Held in currentStep; tests preset FINISH to skip the line search.
 */
package com.lanlenor.app;

/**
 * 线路查找的步骤
 */
public enum StepEnum {
    LOCAL,
    PACKAGE,
    BACKUP_A,
    BACKUP_B,
    GET_OSS,
    LOAD_OSS,
    FINISH,
    ERROR
}
