// idx: the input that changed; names: the inputs' names; values: their values as text.
// The result is sent as text; null sends nothing.
function doFilter(idx, names, values) {
  return "set " + values[idx];
}
