// sum of both inputs; nothing while the second is 0
function doFilter(idx, names, values) {
  if (values[1] == 0) return null;
  return String(parseInt(values[0]) + parseInt(values[1]));
}
