// The wealth tab's page: each control calls the app's bridge; replies come back through vipchatReply.
(function () {
  var pending = {}, nextId = 1, lastOrderId = '';
  function call(method, params) {
    return new Promise(function (resolve, reject) {
      var id = String(nextId++);
      pending[id] = [resolve, reject];
      window.VIPchatWallet.postMessage(JSON.stringify({ id: id, method: method, params: params }));
    });
  }
  window.vipchatReply = function (id, result, error) {
    var callbacks = pending[id];
    delete pending[id];
    if (callbacks) error ? callbacks[1](error) : callbacks[0](result);
  };
  // Back closes the detail first; otherwise the app leaves the tabs.
  window.vipchatHandleBack = function () {
    var detail = document.getElementById('detail');
    if (detail.hidden) return false;
    detail.hidden = true;
    return true;
  };
  function show(promise) {
    promise.then(function (result) {
      if (result && result.id) lastOrderId = result.id;
      return JSON.stringify(result, null, 2);
    }, String).then(function (text) {
      document.getElementById('out').textContent = text;
      document.getElementById('detail').hidden = false;
    });
  }
  function api(action, params) {
    show(call('api', { action: action, params: params }));
  }
  function on(id, handler) {
    document.getElementById(id).addEventListener('click', handler);
  }
  on('session', function () {
    call('session', {}).then(function (result) { document.getElementById('uid').textContent = result.uid; });
  });
  on('copy', function () { show(call('copy', { text: document.getElementById('address').value.trim() })); });
  on('config', function () { api('wealth_config', {}); });
  on('create', function () {
    api('wealth_create_order', {
      product: document.querySelector('input[name=product]:checked').value,
      amount: Number(document.getElementById('amount').value)
    });
  });
  on('orders', function () { api('wealth_orders', {}); });
  on('order', function () { api('wealth_order', { id: lastOrderId }); });
  on('close', window.vipchatHandleBack);
})();
