/*
 * Unchecked exception that carries only a message, handed to RuntimeException.
 */
package com.pridelin.calculate.Utils;

public class CalcException extends RuntimeException {

    /**
     * 唯一参数的构造方法。
     */
    public CalcException(String errorMessage) {
        //将errorMessage传入到父类中
        super(errorMessage);
    }
}
