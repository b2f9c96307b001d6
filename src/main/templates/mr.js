// Shared script of the standard-UI templates. The build zips this folder into assets/templates.zip;
// TemplateViewFragment unzips it to files/templates_v2 and opens <page>.html?appid=&title=&apppath=
// &apiproxy=__localserver__&appserver=&apilevel=[&urlscheme=][&<kind>_id=].
// show(kind, path) puts the title and id of the query on the page, colours its text from the app theme that
// the __localserver__ bridge gives, then loads path ({id}, {app} filled in) from appserver and shows
// the object: its text fields, and links that open the app's screens (http://fakedomain/... goes
// through IntentBuilder, cmd://{name,data} runs a web command of the fragment).
var q = {};
location.search.substring(1).split('&').forEach(function (p) {
  var i = p.indexOf('=');
  if (i > 0) q[decodeURIComponent(p.substring(0, i))] = decodeURIComponent(p.substring(i + 1).replace(/\+/g, ' '));
});

function bridge(name, data) {
  var server = window[q.apiproxy], s = server ? server.call(name, JSON.stringify(data || {})) : null;
  return s ? JSON.parse(s) : null;
}

function cmd(name, data) {
  return 'cmd://' + encodeURIComponent(JSON.stringify({ name: name, data: data }));
}

function add(tag, text, href, parent) {
  var e = document.createElement(href ? 'a' : tag);
  if (href) e.href = href;
  e.appendChild(document.createTextNode(text == null ? '' : String(text)));
  var box = parent || document.body;
  if (href && !parent) { box = document.createElement(tag); document.body.appendChild(box); }
  box.appendChild(e);
  return e;
}

function setDescription(text) {
  add('p', decodeURIComponent(text));
}

function link(item) {
  var kind = item.kind || 'placemark', title = item.title || item.name || item.label || '';
  if (kind == 'page') return 'http://fakedomain/pages/' + item.id + '?title=' + encodeURIComponent(title) + (item.type && item.type != 'default' ? '&type=' + item.type : '');
  return 'http://fakedomain/' + kind + 's/' + item.id;
}

function render(kind, o) {
  if (o.name) add('h2', o.name);
  for (var k in o) if (typeof o[k] == 'string' && o[k] && k != 'name' && k != 'id') add('p', k + ': ' + o[k]);
  (o.sections || []).forEach(function (s) {
    if (s.title) add('h3', s.title);
    (s.items || []).forEach(function (item) { add('p', item.title || item.name, link(item)); });
  });
  var data = o.template_data || o, images = data.images || [];
  images.forEach(function (image, i) { add('p', image.caption || image.url, cmd('showImages', { images: images, index: i })); });
  if (kind == 'placemark') add('p', 'Directions', cmd('getDirections', { placemark: o }));
  if (typeof o.placemark == 'string' && o.placemark) add('p', 'Location', 'http://fakedomain/placemarks/' + o.placemark);
  if (o.url) add('p', 'Open', cmd('browse', { url: o.url, title: o.name, hosted: o.mode == 'hosted' }));
}

function show(kind, path) {
  var theme = bridge('getAppTheme'), id = q[kind + '_id'];
  if (theme) document.body.style.color = theme.secondary_color;
  add('h1', q.title);
  if (id) add('p', kind + ' ' + id);
  if (!path || (path.indexOf('{id}') >= 0 && !id)) return;
  var x = new XMLHttpRequest();
  x.open('GET', q.appserver + path.replace('{id}', encodeURIComponent(id)).replace('{app}', encodeURIComponent(q.appid)));
  x.onload = function () { if (x.status == 200) render(kind, JSON.parse(x.responseText)); };
  x.send();
}
