/*
 * Builds the field value validators; each overrides doValidate to return null when the value
 * passes and a localized message naming the value and the limit when it fails. Type validators
 * check the Java class of the value, the length and precision validators check a String or Number
 * against a configured bound, the date validator checks a String against a pattern, and the
 * nothing validator passes every value.
 */
package kd.fi.v2.fah.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 值校验器构造工厂
 */
public class ValidatorFactory {

    /**
     * 字符串长度检查器
     *
     * @param maxLength 最大长度
     * @return 校验器
     */
    public static TextLengthValidator createTextLengthValidator(int maxLength) {
        return new TextLengthValidator(maxLength);
    }

    /**
     * 数字类型精度检查器
     *
     * @param precision 精度
     * @return 校验器
     */
    public static PrecisionValidator createPrecisionValidator(int precision) {
        return new PrecisionValidator(precision);
    }

    /**
     * 日期格式校验器
     *
     * @param datePattern 日期格式
     * @return 校验器
     */
    public static DateValidator createDateValidator(String datePattern) {
        return new DateValidator(datePattern);
    }

    /**
     * 数字类型校验器
     *
     * @return 校验器
     */
    public static NumberTypeValidator createNumberTypeValidator() {
        return new NumberTypeValidator();
    }

    /**
     * 布尔类型校验器
     *
     * @return 校验器
     */
    public static BoolTypeValidator createBoolTypeValidator() {
        return new BoolTypeValidator();
    }

    /**
     * 字符串类型校验器
     *
     * @return 校验器
     */
    public static StringTypeValidator createStringTypeValidator() {
        return new StringTypeValidator();
    }

    /**
     * 创建一个不进行校验的校验器
     *
     * @return 校验器
     */
    public static AbValidator createNothingValidator() {
        // An anonymous subclass whose doValidate always returns null, so no value is ever
        // reported.
        return new AbValidator() {
            @Override
            protected String doValidate(Object value) {
                return null;
            }
        };
    }

    /**
     * 长度校验器
     */
    public static class TextLengthValidator extends AbValidator<String> {

        private Integer maxLength;

        public TextLengthValidator(Integer maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        protected String doValidate(String value) {
            // Counts UTF-16 chars through String.length, and a length equal to maxLength passes:
            // with maxLength 5, "abcde" passes and "abcdef" fails.
            return maxLength < value.length() ? buildErrorMsg(value) : null;
        }

        private String buildErrorMsg(String value) {
            return String.format(ResManager.loadKDString("字符“%1$s”长度超过限制，最大长度：%2$d", "ValidatorFactory_0", "fi-ai-common"), value, maxLength);
        }


    }

    /**
     * 数字类型校验器
     */
    public static class NumberTypeValidator extends AbValidator<Object> {

        @Override
        protected String doValidate(Object value) {
            // Accepts any Number subclass, such as Integer or BigDecimal; a numeric string such as
            // "12" fails.
            return value instanceof Number ? null : buildErrorMsg(value);
        }

        private String buildErrorMsg(Object value) {
            return String.format(ResManager.loadKDString("“%1$s”不是数值类型", "ValidatorFactory_1", "fi-ai-common"), value);
        }
    }

    /**
     * 布尔类型校验器
     */
    public static class BoolTypeValidator extends AbValidator<Object> {

        @Override
        protected String doValidate(Object value) {
            // Only Boolean instances pass; the text "true" fails.
            return value instanceof Boolean ? null : buildErrorMsg(value);
        }

        private String buildErrorMsg(Object value) {
            return String.format(ResManager.loadKDString("“%1$s”不是布尔类型", "ValidatorFactory_2", "fi-ai-common"), value);
        }
    }

    /**
     * 字符串类型校验器
     */
    public static class StringTypeValidator extends AbValidator<Object> {

        @Override
        protected String doValidate(Object value) {
            return value instanceof String ? null : buildErrorMsg(value);
        }

        private String buildErrorMsg(Object value) {
            return String.format(ResManager.loadKDString("“%1$s”不是字符类型", "ValidatorFactory_3", "fi-ai-common"), value);
        }
    }

    /**
     * 数字小数精度校验
     */
    public static class PrecisionValidator extends AbValidator<Number> {

        private Integer precision;

        public PrecisionValidator(Integer precision) {
            this.precision = precision;
        }

        @Override
        protected String doValidate(Number value) {
            String numStr = String.valueOf(value);
            if (numStr.contains("E") || numStr.contains("e")) {
                numStr = new BigDecimal(numStr).toPlainString();
            }
            // Values printed without a dot pass untouched; a value shown in exponent form, such
            // as 1.0E-5, is first written out in plain form and measured on its decimal digits.
            if (numStr.contains(".")) {
                String decimal = numStr.substring(numStr.indexOf(".") + 1);
                // Trailing zeros are stripped before counting, so with precision 2 the BigDecimal
                // 1.2500 keeps the digits 25 and passes, while 1.255 keeps 255 and fails.
                String s = decimal.replaceAll("0+$", "");
                return precision < s.length() ? getErrorMsg(value) : null;
            }
            return null;
        }

        private String getErrorMsg(Number value) {
            return String.format(ResManager.loadKDString("数值“%1$s”精度超过限制，最大精度：%2$d", "ValidatorFactory_4", "fi-ai-common"), value, precision);
        }
    }

    /**
     * 日期格式校验
     */
    public static class DateValidator extends AbValidator<String> {

        private String datePattern;

        private SimpleDateFormat sdf;

        public DateValidator(String datePattern) {
            this.datePattern = datePattern;
            // The pattern is compiled here, so an invalid pattern throws IllegalArgumentException
            // when the validator is created rather than during validation.
            sdf = new SimpleDateFormat(datePattern);
        }

        @Override
        protected String doValidate(String value) {
            try {
                // Parsing alone accepts more than the pattern shows, so the parsed date is
                // formatted back and must equal the input exactly: a month written without its
                // leading zero, an out-of-range day that rolls into the next month, or trailing
                // text all parse but fail this comparison.
                Date date = sdf.parse(value);
                String format = sdf.format(date);
                return value.equals(format) ? null : getErrorMsg(value);
            } catch (Exception e) {
                return getErrorMsg(value);
            }
        }

        private String getErrorMsg(String value) {
            return String.format(ResManager.loadKDString("“%1$s”日期格式错误：%2$s", "ValidatorFactory_5", "fi-ai-common"), value, datePattern);
        }
    }
}
