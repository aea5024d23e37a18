/*
 * The functions of StringFunctions for form expressions evaluated in the form. No text counts as
 * empty text. concat(strings), join(strings[, separator = ' ']) (empty items left out),
 * capitalize, lowerCase, upperCase, substring(text, start[, length]), substringLast(text, n),
 * matchesRegexp(text, regexp) (the whole text), replace(text, pattern, replacement) (every
 * occurrence, literally), replaceRegexp(text, regexp, replacement), trim, emptyString(),
 * format(value, decimals, decimalSeparator, thousandSeparator) (half up), formatText(schema,
 * parameters[, placeholder = '#']) (each character of the parameters replaces the next
 * placeholder), length, split(text, regexp) (trailing empty items dropped), indexOf(text, search[,
 * start]), lastIndexOf(text, search[, start]), newLine().
 */
function text(value) {
    return value == null ? '' : String(value);
}

function join(strings, separator) {
    return (strings || []).filter(function (item) {
        return item != null && String(item) !== '';
    }).join(arguments.length > 1 ? text(separator) : ' ');
}

function concat(strings) {
    return join(strings, '');
}

function capitalize(value) {
    var t = text(value);
    return t.charAt(0).toUpperCase() + t.substring(1);
}

function lowerCase(value) {
    return text(value).toLowerCase();
}

function upperCase(value) {
    return text(value).toUpperCase();
}

function substring(value, start, length) {
    var t = text(value);
    return arguments.length > 2 ? t.substring(start, Math.min(start + length, t.length)) : t.substring(start);
}

function substringLast(value, n) {
    var t = text(value);
    return t.length >= n ? t.substring(t.length - n) : t;
}

function matchesRegexp(value, regexp) {
    return new RegExp('^(?:' + text(regexp) + ')$').test(text(value));
}

function replace(value, pattern, replacement) {
    return pattern == null || pattern === '' ? value : text(value).split(text(pattern)).join(text(replacement));
}

function replaceRegexp(value, regexp, replacement) {
    return regexp == null || regexp === '' ? value : text(value).replace(new RegExp(regexp, 'g'), function () {
        return text(replacement);
    });
}

function trim(value) {
    return text(value).trim();
}

function emptyString() {
    return '';
}

function format(value, decimals, decimalSeparator, thousandSeparator) {
    var parts = (Math.round(Math.abs(Number(value)) * Math.pow(10, decimals)) / Math.pow(10, decimals)).toFixed(decimals).split('.');
    var whole = thousandSeparator ? parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, thousandSeparator.charAt(0)) : parts[0];
    var sign = Number(value) < 0 && Number(parts.join('')) !== 0 ? '-' : '';
    return sign + whole + (decimals > 0 ? text(decimalSeparator).charAt(0) + parts[1] : '');
}

function formatText(schema, parameters, placeholder) {
    var pattern = new RegExp(arguments.length > 2 ? placeholder : '#');
    (parameters || []).forEach(function (parameter) {
        text(parameter).split('').forEach(function (character) {
            schema = schema.replace(pattern, function () {
                return character;
            });
        });
    });
    return schema;
}

function length(value) {
    return value == null ? 0 : String(value).length;
}

function split(value, regexp) {
    var items = text(value).split(new RegExp(text(regexp)));
    while (items.length > 1 && items[items.length - 1] === '') {
        items.pop();
    }
    return items;
}

function indexOf(value, search, start) {
    return arguments.length > 2 ? text(value).indexOf(text(search), start) : text(value).indexOf(text(search));
}

function lastIndexOf(value, search, start) {
    return arguments.length > 2 ? text(value).lastIndexOf(text(search), start) : text(value).lastIndexOf(text(search));
}

function newLine() {
    return '\r\n';
}
