window.addEventListener('platform-updated', function () {
  document.getElementById('status').textContent = 'Updated from the platform site.';
});
