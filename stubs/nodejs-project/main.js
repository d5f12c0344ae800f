// Stand-in for the till's bundled Node project: a plain HTTP server on PORT that keeps its data
// under SOFTEXPRESS_DATA and serves a page that reaches the app through its JavaScript interface.
const http = require('http');
const fs = require('fs');
const path = require('path');

const datos = process.env.SOFTEXPRESS_DATA || __dirname;
const base = path.join(datos, 'softexpress.db');
fs.mkdirSync(datos, { recursive: true });
// An empty SQLite file: the header is what the app's backup and restore look at.
if (!fs.existsSync(base)) fs.writeFileSync(base, Buffer.concat([Buffer.from('SQLite format 3\0'), Buffer.alloc(84)]));

const pagina = `<!doctype html><meta charset="utf-8"><title>Caja</title>
<h1>Caja ${process.env.SOFTEXPRESS_MACHINE_ID || ''}</h1>
<button onclick="Android.imprimir(document.querySelector('img').src.split(',')[1])">Imprimir</button>
<button onclick="document.querySelector('pre').textContent = Android.diagnosticoUsb()">USB</button>
<img src="data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAYAAABR7VzxAAAAFElEQVR42mNgYGD4jw8TAgyUGgAAKElPsY6J6j4AAAAASUVORK5CYII=">
<pre></pre>`;

http.createServer((req, res) => {
  res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
  res.end(pagina);
}).listen(Number(process.env.PORT) || 8080, () => console.log('caja en el puerto', process.env.PORT, 'datos en', base));
